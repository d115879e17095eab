/*
 * Base activity that hosts a sliding panel whose bottom block shows one of two fragments,
 * depending on whether the user is signed in. Subclasses call initCoopPanel after setting their
 * layout. It binds the SlidingLayout and the overlay view, registers this activity as the layout's
 * listener and installs the matching fragment. Open and close events then drive the overlay: it is
 * shown and sized on open and hidden on close, while clicks on the arrow button or the overlay
 * toggle the panel and back closes it first. The class also sizes the first-launch dialog once the
 * layout has been measured.
 */
package dk.tallazo.coop.generic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.core.Util;
import dk.tallazo.coop.generic.core.oauth.CoopAuthUtils;
import dk.tallazo.coop.generic.core.oauth.LoginActivity;
import dk.tallazo.coop.generic.ui.fragment.CoopPanelLoggedInFragment;
import dk.tallazo.coop.generic.ui.fragment.CoopPanelNotLoggedInFragment;
import dk.tallazo.coop.generic.ui.fragment.FirstLaunchDialog;
import dk.tallazo.coop.generic.ui.generic.BaseActivity;
import dk.tallazo.coop.generic.ui.util.ViewUtil;
import dk.tallazo.coop.generic.ui.view.SlidingLayout;

/**
 * Coop base activity to inherit panel, classs manage panel, handle logic open,
 * close
 */

public class CoopBasePanelActivity extends BaseActivity implements
        View.OnClickListener, SlidingLayout.Listener,
        CoopPanelLoggedInFragment.OnFragmentAttached,
        FirstLaunchDialog.OnViewAttached {

    private static final int PADDING_FIRST_LAUNCH_DIALOG = 40;

    // UI variable
    private SlidingLayout mSlidingLayout;

    private View mTransparentView;

    // Protected variable
    protected FragmentManager mFragmentManager;

    // Static
    private static final String FRAGMENT_NOT_LOGGED_IN_BOTTOM_BLOCK = "fragment_not_logged_in_block";
    private static final String FRAGMENT_LOGGED_IN_BOTTOM_BLOCK = "fragment_logged_in_block";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticLogUtils.getInstance().trackScreen(getClass().getSimpleName());

        mFragmentManager = getSupportFragmentManager();
    }

    /**
     * Init coop panel
     */
    public void initCoopPanel() {
        // Must be called after the subclass has set a content view containing the animation layout
        // and the overlay, because mSlidingLayout stays null until obtainViews runs and
        // onBackPressed, onClick and closePanelIfOpen dereference it.
        obtainViews();
        initViews();

        if (CoopAuthUtils.isAuthenticated()) {
            replaceContainerWithLoggedInFragment();
        } else {
            // When signed out, an open panel is closed before the signed-out block is put in the
            // container.
            closePanelIfOpen();
            replaceContainerWithNotLoggedInFragment();
        }
    }

    private void obtainViews() {
        mSlidingLayout = (SlidingLayout) findViewById(R.id.animation_layout);
        mTransparentView = findViewById(R.id.overlay_transparent_home_screen);
    }

    private void initViews() {
        mSlidingLayout.setListener(this);
    }

    private void replaceContainerWithNotLoggedInFragment() {
        // Looking the fragment up by its tag first means a fragment the manager already holds,
        // such as one restored after the activity is recreated, is reused instead of a second copy
        // being added.
        CoopPanelNotLoggedInFragment fragment = (CoopPanelNotLoggedInFragment) mFragmentManager
                .findFragmentByTag(FRAGMENT_NOT_LOGGED_IN_BOTTOM_BLOCK);
        if (fragment == null) {
            fragment = CoopPanelNotLoggedInFragment.newInstance();
            Util.replaceContainerWithFragment(
                    mFragmentManager,
                    fragment,
                    R.id.fragment_login_bottom_block_container,
                    FRAGMENT_NOT_LOGGED_IN_BOTTOM_BLOCK);

        }
    }

    private void replaceContainerWithLoggedInFragment() {
        // Uses the same tag lookup as the signed-out case, so repeated calls add the signed-in
        // block at most once.
        CoopPanelLoggedInFragment fragment = (CoopPanelLoggedInFragment) mFragmentManager
                .findFragmentByTag(FRAGMENT_LOGGED_IN_BOTTOM_BLOCK);
        if (fragment == null) {
            fragment = new CoopPanelLoggedInFragment();
            Util.replaceContainerWithFragment(
                    mFragmentManager,
                    fragment,
                    R.id.fragment_login_bottom_block_container,
                    FRAGMENT_LOGGED_IN_BOTTOM_BLOCK);
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Open login page
        if (R.id.login_button == id) {
            // The intent only names the login component; it is started from this activity, so the
            // login screen opens on top of it.
            startActivity(new Intent(getApplicationContext(),
                    LoginActivity.class));
        }
        // Open & close panel
        else if (R.id.button_arrow_up == id) {
            mSlidingLayout.togglePanel();
        }
        // Close panel, if user click on transparent view
        else if (id == R.id.overlay_transparent_home_screen) {
            // The overlay is only visible while the panel is open, so toggling here closes the
            // panel.
            mSlidingLayout.togglePanel();
        }
    }

    /**
     * Overide back key event, close panel if panel is open
     */
    @Override
    public void onBackPressed() {
        // Back first closes an open panel; only when the panel is closed does the default back
        // handling run and leave the screen.
        if (mSlidingLayout.isOpened()) {
            mSlidingLayout.togglePanel();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Close panel if open
     * 
     * @return result toggle panel
     */
    public boolean closePanelIfOpen() {
        // Stays false unless the panel was open, in which case a toggle is requested and true is
        // returned.
        boolean result = false;
        if (mSlidingLayout.isOpened()) {
            mSlidingLayout.togglePanel();
            mSlidingLayout.removeListeners();
            result = true;
        }

        return result;
    }

    /**
     * On sidebar opened listener
     */
    @Override
    public void onSidebarOpened() {
        // Resize transparent container by subtract artwork image and login
        // bottom block
        mTransparentView.setVisibility(View.VISIBLE);
        // The overlay covers what the image and the bottom block leave uncovered, e.g. handle 1200
        // px - content 400 px - block 300 px = 500 px high. The bottom block fragment shown, logged
        // in or not, must be attached and laid out when the panel opens.
        Fragment bottomBlock = mFragmentManager.findFragmentByTag(
                FRAGMENT_LOGGED_IN_BOTTOM_BLOCK);
        // The signed-in block is checked first; if it was never added, the signed-out block's view
        // height is used instead.
        if (bottomBlock == null) {
            bottomBlock = mFragmentManager.findFragmentByTag(
                    FRAGMENT_NOT_LOGGED_IN_BOTTOM_BLOCK);
        }
        mTransparentView.setLayoutParams(new FrameLayout.LayoutParams(
                mSlidingLayout.getHandle().getWidth(),
                mSlidingLayout.getHandle().getHeight()
                        - mSlidingLayout.getContent().getHeight()
                        - bottomBlock.getView().getHeight()));
    }

    /**
     * On sidebar close listener
     */
    @Override
    public void onSidebarClosed() {
        // GONE removes the overlay from layout as well as from view, so it takes no space until
        // the next open sizes it again.
        mTransparentView.setVisibility(View.GONE);
    }

    @Override
    public void onAttached() {
        // Called back by CoopPanelLoggedInFragment through OnFragmentAttached once that fragment
        // is attached, so the sliding layout's onFinishInflate runs again after the signed-in
        // block joins the hierarchy.
        mSlidingLayout.onFinishInflate();
    }

    @Override
    public void onViewAttached(final View view) {
        // Metrics are read once, when the dialog view attaches, and captured for the layout
        // listener below.
        final DisplayMetrics metrics = ViewUtil.getDisplayMetrics(this);

        ViewTreeObserver vto = mSlidingLayout.getViewTreeObserver();
        // The container has no height before layout, so sizing waits for a global layout pass; for
        // example, a 720 x 1280 screen, 40 px padding and a 200 px container give a view 680 px
        // wide and 1280 - 400 - 40 = 840 px high.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View v = findViewById(R.id.fragment_login_bottom_block_container);

                int padding = (int) getResources().getDimension(
                        R.dimen.first_launch_dialog_two_side_padding);

                FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                        metrics.widthPixels - padding, metrics.heightPixels
                                - v.getHeight() * 2 - padding);
                view.setLayoutParams(layout);

                // The listener removes itself so the sizing runs once; left in place, it would set
                // new layout params on every later layout pass and trigger yet another layout.
                mSlidingLayout.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            }
        });
    }
}
