/*
 * Shows the home menu buttons and keeps a badge on the offers button in step with the unread
 * special offer count. The fragment subscribes under its tag to the special-alert and session
 * events in onCreate and drops both subscriptions in onDestroy. onActivityCreated builds the
 * badge. onStart then replays, through onDirty, any event marked dirty while the fragment was
 * stopped, and listens live for special alerts until onStop. onDirty reads the count again and
 * shows the badge only for a signed-in user with at least one unread offer.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.readystatesoftware.viewbadger.BadgeView;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.DirtyStateManager;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.oauth.CoopAuthUtils;
import dk.tallazo.coop.generic.gcm.NotificationUtil;
import dk.tallazo.coop.generic.ui.util.ViewUtil;

/**
 * Main menu screen that is shown in home screen.
 * Also shows a badge near the Special Offers button to indicate to the user that there are some "unread" offers.
 * The badge is only shown while the user is authenticated and there are unread offers.
 */
public class HomeMenuFragment extends Fragment implements DirtyStateManager.LiveDirtyStateListener {

    /**
     * Shared application manager, set in onCreate and used until onDestroy.
     */
    private DirtyStateManager mDirtyStateManager;
    /**
     * Created in onActivityCreated, which runs before onStart, so onDirty calls made from onStart
     * already have a badge to update.
     */
    private BadgeView mOffersBadge;

    /**
     * Subscriber key passed to every subscribe, unsubscribe and isDirty call; all of them must use
     * the same tag for the dirty flags to match.
     */
    private static final String DIRTY_STATE_TAG = "dashboard_menu";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_menu, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDirtyStateManager = CoopApplication.getInstance().getDirtyStateManager();
        mDirtyStateManager.subscribe(DirtyStateManager.EVENT_SPECIAL_ALERT, DIRTY_STATE_TAG);
        mDirtyStateManager.subscribe(DirtyStateManager.EVENT_SESSION, DIRTY_STATE_TAG);
    }

    @Override
    public void onDestroy() {
        mDirtyStateManager.unsubscribe(DirtyStateManager.EVENT_SPECIAL_ALERT, DIRTY_STATE_TAG);
        mDirtyStateManager.unsubscribe(DirtyStateManager.EVENT_SESSION, DIRTY_STATE_TAG);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View fragmentView = getView();
        final Context context = fragmentView.getContext().getApplicationContext();

        final View badgeContainer = fragmentView.findViewById(R.id.badge_container);
        final Button btnOffers = (Button) fragmentView.findViewById(R.id.btn_offers);
        final int unreadOffers = NotificationUtil.getUnreadSpecialOffers(context);
        // The badge text is set even when the badge stays hidden; for example, 0 unread offers
        // gives the text "0" but no visible badge.
        mOffersBadge = ViewUtil.buildBadge(String.valueOf(unreadOffers), context, badgeContainer);
        mOffersBadge.setBadgeMargin(0, 5);
        // For example, a signed-in user with 3 unread offers sees "3", while a signed-out user
        // with 3 unread offers sees no badge.
        if (CoopAuthUtils.isAuthenticated() && unreadOffers > 0) {
            mOffersBadge.show();
        }

        final Button btnShoppingList = (Button) fragmentView.findViewById(R.id.btn_shopping_list);
        final Button btnRecipes = (Button) fragmentView.findViewById(R.id.btn_recipes);
        final Button btnFindStore = (Button) fragmentView.findViewById(R.id.btn_find_store);
        final Button btnSettings = (Button) fragmentView.findViewById(R.id.btn_settings);
        final Button btnContacts = (Button) fragmentView.findViewById(R.id.btn_contact);

        btnOffers.setTypeface(FontManager.MAIN_BOLD.getTypeface());
        btnShoppingList.setTypeface(FontManager.MAIN_BOLD.getTypeface());
        btnRecipes.setTypeface(FontManager.MAIN_BOLD.getTypeface());
        btnFindStore.setTypeface(FontManager.MAIN_BOLD.getTypeface());
        btnSettings.setTypeface(FontManager.MAIN_BOLD.getTypeface());
        btnContacts.setTypeface(FontManager.MAIN_BOLD.getTypeface());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Catches dirty flags raised while the fragment was stopped, because the live listener is
        // registered only between onStart and onStop.
        if (mDirtyStateManager.isDirty(DirtyStateManager.EVENT_SPECIAL_ALERT, DIRTY_STATE_TAG)) {
            onDirty(DirtyStateManager.EVENT_SPECIAL_ALERT);
        }
        if (mDirtyStateManager.isDirty(DirtyStateManager.EVENT_SESSION, DIRTY_STATE_TAG)) {
            onDirty(DirtyStateManager.EVENT_SESSION);
        }
        // Only special alerts are delivered live; session changes are picked up from the dirty
        // flag on the next onStart.
        mDirtyStateManager.registerLiveListener(DirtyStateManager.EVENT_SPECIAL_ALERT, this);
    }

    @Override
    public void onStop() {
        mDirtyStateManager.unregisterLiveListener(DirtyStateManager.EVENT_SPECIAL_ALERT, this);
        super.onStop();

    }

    @Override
    public void onDirty(int callbackId) {
        // Both events lead to the same refresh, because a session change alone can decide whether
        // the badge may be shown at all.
        switch (callbackId) {
            case DirtyStateManager.EVENT_SESSION:
            case DirtyStateManager.EVENT_SPECIAL_ALERT: {
                final Context context = getActivity().getApplicationContext();
                final int unreadOffers = NotificationUtil.getUnreadSpecialOffers(context);
                if (CoopAuthUtils.isAuthenticated() && unreadOffers > 0) {
                    mOffersBadge.setText(String.valueOf(unreadOffers));
                    mOffersBadge.show();
                } else {
                    // Hidden after sign-out or when the unread count drops to zero.
                    mOffersBadge.hide();
                }
                break;
            }
        }
    }
}
