/*
 * Runs the app's front screen: a campaign banner carousel, a status line for the special-offers
 * sync, navigation buttons, a rate-the-app dialog and push registration. Banners load in two
 * steps. The TallazoBannerLoader callbacks run the remote banner loader first; for an
 * authenticated user they then restart the special-offers loader, whose callbacks (this activity)
 * merge those offers into the shared mBanners list and build the carousel. DirtyStateManager
 * events and local sync broadcasts drive the status line between progress, last-update date and
 * failed-with-retry states. Live listeners and the receiver are registered in onStart and removed
 * in onStop; subscriptions span onCreate to onDestroy.
 */
package dk.tallazo.coop.generic.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.DirtyStateManager;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.SyncDataService;
import dk.tallazo.coop.generic.core.async.BaseAsyncTaskLoader;
import dk.tallazo.coop.generic.core.oauth.CoopAuthUtils;
import dk.tallazo.coop.generic.data.CoopBanner;
import dk.tallazo.coop.generic.data.DefaultBanner;
import dk.tallazo.coop.generic.data.loader.RlzBannerLoader;
import dk.tallazo.coop.generic.data.loader.SpecialOffersDbLoader;
import dk.tallazo.coop.generic.gcm.NotificationUtil;
import dk.tallazo.coop.generic.ui.fragment.AlertDialogFragment;
import dk.tallazo.coop.generic.ui.fragment.CoopBannerCarouselFragment;
import dk.tallazo.coop.generic.ui.fragment.CoopBannerErrorFragment;
import dk.tallazo.coop.generic.ui.fragment.CoopBannerLoadingFragment;
import dk.tallazo.coop.generic.ui.fragment.FirstLaunchDialog;

import java.util.ArrayList;
import java.util.List;

public class FrontPageActivity extends CoopBasePanelActivity implements
        LoaderManager.LoaderCallbacks<List<CoopBanner>>,
        DirtyStateManager.LiveDirtyStateListener,
        CoopBannerCarouselFragment.OnPageScrollStateChanged,
        DialogInterface {
    /**
     * Used as the subscriber key for every DirtyStateManager subscribe, isDirty and unsubscribe
     * call, so all of them must pass the same value.
     */
    static final String CLASS_NAME = FrontPageActivity.class.getSimpleName();
    static final String LOG_TAG = CLASS_NAME;

    private static final String FRAGMENT_INTRO_DIALOG = "fragment_dialog";
    private static final String FRAGMENT_COOP_BANNER_LOADING = "fragment_coop_banner_loading";
    private static final String FRAGMENT_COOP_BANNER_ERROR = "fragment_coop_banner_error";
    private static final String FRAGMENT_COOP_BANNER_CAROUSEL = "fragment_coop_banner_carousel";
    /**
     * Loader ids: BANNER_LOADER is always paired with mTallazoBannerLoader and
     * SPECIAL_OFFERS_LOADER with this activity as callbacks.
     */
    private static final int BANNER_LOADER = 100;
    private static final int SPECIAL_OFFERS_LOADER = 200;
    /**
     * Created during field initialisation, so it posts to the looper of the thread that constructs
     * the activity; both onLoadFinished callbacks use it to defer fragment transactions to a later
     * message instead of committing inside the loader callback, which the support fragment manager
     * rejects.
     */
    private Handler mUiHandler = new Handler();

    // local properties for Rate This App dialog box.
    private static final String FRAGMENT_RATE_THIS_APP = "fragment_rate_this_app";
    /**
     * The dialog is considered only once the stored launch count is at least this value, e.g. 4 or
     * more.
     */
    private static final int NUMBER_OF_TIMES_APP_RUN_TO_SHOW_RATE_DIALOG = 4;
    /**
     * 86,400,000 ms; the dialog is shown again only when more than this has passed since "remind
     * me later" or cancel was chosen.
     */
    private static final int REMIND_USER_TO_RATE_ONCE_PER_DAY = 1000 * 60 * 60 * 24;
    private static final String PROP_RATE_APP_STATUS = "rate_app_status";
    private static final String PROP_RATE_APP_REMIND_ME_LATER_TIME = "rate_app_remind_me_later_time";

    /**
     * Combined carousel content: remote banners are appended here, then special offers and the
     * default placeholder are replaced by type on each special-offers load.
     */
    private List<CoopBanner> mBanners = new ArrayList<CoopBanner>();
    /**
     * Set only by the remote banner callback; the special-offers callback shows the error fragment
     * only when this is true and its own load also failed.
     */
    private boolean isBannerLoaderFailed;
    private DirtyStateManager mDirtyStateManager;
    /**
     * Separate callbacks object so the two loaders, both producing List<CoopBanner>, can get
     * different handling; the activity's own callbacks serve only the special-offers loader.
     */
    private TallazoBannerLoader mTallazoBannerLoader = new TallazoBannerLoader();

    private ScrollView mScrollView;
    private Button mForceUpdate;
    private ProgressBar mUpdatingProgress;
    private TextView mOffersUpdate;

    private LocalBroadcastManager mLocalBroadcastManager;
    private SyncOffersBroadcastReceiver mSyncOffersReceiver;

    /**
     * Registered for both the started and finished sync actions in onStart; only the started
     * action changes the UI here, switching the status line to progress.
     */
    private class SyncOffersBroadcastReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("dk.coop.intent.SYNC_OFFERS_STARTED".equals(action)) {
                showUpdateProgress();
            }
        }
    }

    /**
     * Sets up subscriptions, views and click handling. The campaign area is built only on a fresh
     * start, since a recreated activity gets its banner fragments back from the fragment manager
     * by tag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticLogUtils.getInstance().trackScreen(getClass().getSimpleName());
        initPushNotifications();

        mDirtyStateManager = CoopApplication.getInstance().getDirtyStateManager();
        // Subscribing here (not in onStart) lets isDirty report events that happened while the
        // screen was stopped and no live listener was registered.
        mDirtyStateManager.subscribe(DirtyStateManager.EVENT_OFFERS, CLASS_NAME);
        mDirtyStateManager.subscribe(DirtyStateManager.EVENT_SESSION, CLASS_NAME);
        mDirtyStateManager.subscribe(DirtyStateManager.EVENT_OFFERS_UPDATE_FAILED, CLASS_NAME);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mSyncOffersReceiver = new SyncOffersBroadcastReceiver();

        setContentView(R.layout.activity_frontpage);

        mScrollView = (ScrollView) findViewById(R.id.scroll_container);
        mOffersUpdate = (TextView) findViewById(R.id.process);
        mUpdatingProgress = (ProgressBar) findViewById(R.id.progress);
        mForceUpdate = (Button) findViewById(R.id.force_update);
        // The activity's onClick also handles retry, rate-dialog buttons and navigation buttons by
        // view id.
        mForceUpdate.setOnClickListener(this);

        if (savedInstanceState == null) {
            initCampaignArea();
        }

        initCoopPanel();
        // Runs on every creation, including after rotation, so an existing rate dialog fragment
        // gets its listeners pointed at the new activity instance.
        initRateThisAppDialog();

        // Opens the installed app for the package named here if the package manager has a launch
        // intent for it; otherwise opens its store page via a market URI.
        findViewById(R.id.banner).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Context context = FrontPageActivity.this;
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("dk.coop.coopplus");
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchIntent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("market://details?id=dk.coop.coopplus"));
                    context.startActivity(intent);
                }
            }
        });
    }

    /**
     * Undoes the three subscriptions from onCreate using the same CLASS_NAME key, then lets
     * GCMRegistrar release its own resources.
     */
    @Override
    public void onDestroy() {
        mDirtyStateManager.unsubscribe(DirtyStateManager.EVENT_OFFERS, CLASS_NAME);
        mDirtyStateManager.unsubscribe(DirtyStateManager.EVENT_SESSION, CLASS_NAME);
        mDirtyStateManager.unsubscribe(DirtyStateManager.EVENT_OFFERS_UPDATE_FAILED, CLASS_NAME);

        Context context = getApplicationContext();
        GCMRegistrar.onDestroy(context);
        super.onDestroy();
    }

    /**
     * Catches up on what changed while stopped, then chooses one status-line state, with a running
     * sync taking priority over a failed one, and a failed one over the last-update date.
     */
    @Override
    public void onStart() {
        super.onStart();
        mDirtyStateManager.registerLiveListener(DirtyStateManager.EVENT_OFFERS, this);
        mDirtyStateManager.registerLiveListener(DirtyStateManager.EVENT_OFFERS_UPDATE_FAILED, this);

        boolean isMemberInfoChanged = mDirtyStateManager.isDirty(DirtyStateManager.EVENT_SESSION, CLASS_NAME);

        // After a session change the whole carousel is reloaded; the banner chain restarts the
        // special-offers loader itself when authenticated.
        if (isMemberInfoChanged) {
            initCoopPanel();
            invalidateBannerCarousel();
        }

        // Reload the special offers if they changed while the screen was stopped.
        if (!isMemberInfoChanged &&
                mDirtyStateManager.isDirty(DirtyStateManager.EVENT_OFFERS, CLASS_NAME)) {
            // Skipped when the session changed, because invalidateBannerCarousel already triggers
            // the special-offers reload.
            onDirty(DirtyStateManager.EVENT_OFFERS);
        }

        if (CoopApplication.getInstance().areOffersSynchronizing()) {
            showUpdateProgress();
        } else if (mDirtyStateManager.isDirty(DirtyStateManager.EVENT_OFFERS_UPDATE_FAILED, CLASS_NAME)) {
            setUpdateFailed();
        } else {
            setLastUpdate(CoopAuthUtils.isAuthenticated());
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("dk.coop.intent.SYNC_OFFERS_STARTED");
        intentFilter.addAction("dk.coop.intent.SYNC_OFFERS_FINISHED");

        // Registered after the status line is set, so a started broadcast arriving now can switch
        // it to progress.
        mLocalBroadcastManager.registerReceiver(mSyncOffersReceiver, intentFilter);

    }

    /**
     * Mirror of onStart: live listeners and the receiver are dropped so no UI updates reach a
     * stopped activity; pending changes are then picked up through isDirty on the next onStart.
     */
    @Override
    protected void onStop() {
        mDirtyStateManager.unregisterLiveListener(DirtyStateManager.EVENT_OFFERS, this);
        mDirtyStateManager.unregisterLiveListener(DirtyStateManager.EVENT_OFFERS_UPDATE_FAILED, this);

        mLocalBroadcastManager.unregisterReceiver(mSyncOffersReceiver);

        super.onStop();
    }

    /**
     * One click handler for the whole screen, matched by view id; unknown ids fall through to the
     * base panel activity.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        Context context = getApplicationContext();
        if (viewId == R.id.button_try_again) {
            initCampaignArea();
        } else if (viewId == R.id.button_positive) {
            // Both "rate now" and "no thanks" store the rated flag as true, which stops
            // initRateThisAppDialog from offering the dialog again.
            launchMarket();
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(PROP_RATE_APP_STATUS, true).commit();
            AlertDialogFragment rateThisAppFragment =
                    (AlertDialogFragment) mFragmentManager.findFragmentByTag(FRAGMENT_RATE_THIS_APP);
            rateThisAppFragment.dismiss();

        } else if (viewId == R.id.button_neutral) {
            // "Remind me later" resets the launch count to 0 and records the current time, so the
            // dialog waits for both the count to reach the threshold again and more than a day to
            // pass.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putInt("app_launch_count", 0)
                    .putLong(PROP_RATE_APP_REMIND_ME_LATER_TIME, System.currentTimeMillis())
                    .commit();
            AlertDialogFragment rateThisAppFragment =
                    (AlertDialogFragment) mFragmentManager.findFragmentByTag(FRAGMENT_RATE_THIS_APP);
            rateThisAppFragment.dismiss();

        } else if (viewId == R.id.button_negative) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(PROP_RATE_APP_STATUS, true).commit();
            AlertDialogFragment rateThisAppFragment =
                    (AlertDialogFragment) mFragmentManager.findFragmentByTag(FRAGMENT_RATE_THIS_APP);
            rateThisAppFragment.dismiss();

        } else if (viewId == R.id.btn_offers) {
            Intent intent = new Intent(context, CoopApplication.getInstance().getOfferFrontActivity());
            startActivity(intent);

        } else if (viewId == R.id.btn_shopping_list) {
            Intent intent = new Intent(context, ShoppingListActivity.class);
            startActivity(intent);

        } else if (viewId == R.id.btn_recipes) {
            Intent intent = new Intent(context, RecipesActivity.class);
            startActivity(intent);

        } else if (viewId == R.id.btn_find_store) {
            Intent intent = new Intent(context, StoresActivity.class);
            startActivity(intent);

        } else if (viewId == R.id.btn_settings) {
            Intent intent = new Intent(context, SettingsActivity.class);
            startActivity(intent);

        } else if (viewId == R.id.btn_contact) {
            Intent intent = new Intent(context, ContactActivity.class);
            startActivity(intent);

        } else if (viewId == R.id.force_update) {
            // Starts a sync through SyncDataService with the sync_command extra and switches the
            // status line to progress at once, without waiting for the started broadcast.
            Intent intent = new Intent(FrontPageActivity.this, SyncDataService.class);
            intent.putExtra("sync_command", 20);

            SyncDataService.runIntentInService(intent, FrontPageActivity.this);

            showUpdateProgress();

        } else {
            super.onClick(view);
        }
    }

    /**
     * Called live while started, and directly from onStart for offers changes found through
     * isDirty.
     */
    @Override
    public void onDirty(int eventId) {
        boolean isAuthenticated = CoopAuthUtils.isAuthenticated();

        switch (eventId) {

            case DirtyStateManager.EVENT_OFFERS:
                if (isAuthenticated) {
                    // Only authenticated users have member special offers; for others just the
                    // date line is refreshed.
                    getSupportLoaderManager().restartLoader(SPECIAL_OFFERS_LOADER, null, this);
                }
                setLastUpdate(isAuthenticated);
                break;

            case DirtyStateManager.EVENT_OFFERS_UPDATE_FAILED:
                setUpdateFailed();
                break;

            default:
                break;
        }
    }

    /**
     * Always returns the special-offers loader, whatever the id.
     */
    @Override
    public Loader<List<CoopBanner>> onCreateLoader(int loaderId, Bundle args) {
        // Only SPECIAL_OFFERS_LOADER uses this activity as callbacks; the banner loader uses
        // mTallazoBannerLoader, so loaderId is not checked.
        return new SpecialOffersDbLoader(getApplicationContext());
    }

    /**
     * Merges freshly loaded special offers into mBanners and rebuilds the carousel on the handler.
     */
    @Override
    public void onLoadFinished(Loader<List<CoopBanner>> loader,
                               final List<CoopBanner> banners) {
        //if app is logged in
        final BaseAsyncTaskLoader<List<CoopBanner>> _loader = (BaseAsyncTaskLoader) loader;
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The error fragment needs both this load to have failed and the remote banner
                // load to have failed; otherwise whatever arrived is shown.
                if (_loader.getLoadException() != null && isBannerLoaderFailed) {
                    initCoopBannerErrorFragment();
                } else {
                    // Old special offers and the placeholder are removed first so repeated reloads
                    // do not duplicate them. Example: [bannerA, offer1, default] becomes
                    // [bannerA], then new offers [offer2] give [bannerA, offer2].
                    mBanners = removeBannersByType(CoopBanner.BannerType.SPECIAL_OFFER, mBanners);
                    mBanners = removeBannersByType(CoopBanner.BannerType.DEFAULT_BANNER, mBanners);
                    mBanners.addAll(banners);
                    if (mBanners.isEmpty()) {
                        // The carousel is never built from an empty list; a DefaultBanner fills it
                        // when nothing loaded.
                        mBanners.add(new DefaultBanner());
                    }
                    initCoopBannerCarousel(mBanners);
                }
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<List<CoopBanner>> loader) {
    }

    /**
     * While the carousel is swiping, the enclosing ScrollView is told not to intercept touch
     * events, so horizontal drags are not taken over as vertical scrolls.
     */
    @Override
    public void onPageScrollStateChanged(boolean isScrolling) {
        mScrollView.requestDisallowInterceptTouchEvent(isScrolling);
    }

    /**
     * Shows the intro dialog only on a fresh start when "first_launch" is true or has never been
     * stored, since the default is true.
     */
    private void initIntroDialog(Bundle savedInstanceState) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Boolean isFirstLaunch = sharedPreferences.getBoolean("first_launch", true);
        //if application was already running do not show the Intro Dialog
        if (savedInstanceState == null && isFirstLaunch) {
            FirstLaunchDialog.newInstance().show(mFragmentManager, FRAGMENT_INTRO_DIALOG);
        }
    }

    private void showUpdateProgress() {
        mOffersUpdate.setText(R.string.special_offer_updating);
        mUpdatingProgress.setVisibility(View.VISIBLE);
        mForceUpdate.setVisibility(View.GONE);
    }

    /**
     * The preference key follows the authentication state at the time of the call: the member key
     * when authenticated, the user key otherwise. A missing or non-positive timestamp leaves the
     * text null, so the line shows nothing.
     */
    private void setLastUpdate(boolean isAuthenticated) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String pref = "last_user_offers_sync_date";
        if (CoopAuthUtils.isAuthenticated()) {
            pref = "last_member_offers_sync_date";
        }

        long lastUpdateTimestamp = prefs.getLong(pref, -1);
        CharSequence formattedDate = null;
        if (lastUpdateTimestamp > 0) {
            formattedDate = DateFormat.format(
                    getString(R.string.offers_pull_date_format),
                    lastUpdateTimestamp);
        }

        mOffersUpdate.setText(formattedDate);
        mUpdatingProgress.setVisibility(View.GONE);
        // The retry button is hidden in every state except failure.
        mForceUpdate.setVisibility(View.GONE);
    }

    /**
     * The only state that shows the retry button, which leads to the force_update branch of
     * onClick.
     */
    private void setUpdateFailed() {
        mOffersUpdate.setText(getString(R.string.special_offer_update_failed));
        mUpdatingProgress.setVisibility(View.GONE);
        mForceUpdate.setVisibility(View.VISIBLE);
    }

    /**
     * A method for initialize the alert dialog box.
     */
    private void initRateThisAppDialog() {
        // Both lookups read the default shared preferences; the launch count comes from outside
        // this class.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        AlertDialogFragment dialogFragment;

        int numberOfTimesAppHaveRun = PreferenceManager.getDefaultSharedPreferences(this).getInt("app_launch_count", 0);
        boolean hasRated = prefs.getBoolean(PROP_RATE_APP_STATUS, false);

        if (numberOfTimesAppHaveRun >= NUMBER_OF_TIMES_APP_RUN_TO_SHOW_RATE_DIALOG && !hasRated) {

            // After recreation the dialog fragment may already exist under its tag; it is reused
            // rather than built again.
            dialogFragment = (AlertDialogFragment) mFragmentManager.findFragmentByTag(FRAGMENT_RATE_THIS_APP);
            boolean fragmentAdded = dialogFragment != null;

            if (!fragmentAdded) {
                AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(this);

                dialogFragment = builder.setTitle(getString(R.string.rate_this_app_dialog_title))
                        .setNegativeButton(getString(R.string.rate_this_app_dialog_no_thanks), null)
                        .setNeutralButton(getString(R.string.rate_this_app_dialog_remind_me_later), null)
                        .setPositiveButton(getString(R.string.rate_this_app_dialog_now), null)
                        .setDialogInterface(null)
                        .setBodyLayoutId(R.layout.view_dialog_message)
                        .build();
            }
            // Listeners are set on both new and found fragments, so button clicks reach this
            // activity's onClick and cancel reaches this activity's cancel().
            dialogFragment.setOnNegativeButtonListener(this);
            dialogFragment.setOnPositiveButtonListener(FrontPageActivity.this);
            dialogFragment.setOnNeutralButtonListener(this);
            dialogFragment.setDialogInterface(this);

            dialogFragment.setOnDialogAttachedListener(new AlertDialogFragment.OnDialogAttached() {

                @Override
                public void onAttach(View inflatedView) {
                    // Assumes the body view is a TextView, matching the body layout set on the
                    // builder.
                    TextView messageTextView = (TextView) inflatedView;
                    messageTextView.setTypeface(FontManager.MAIN.getTypeface());
                    messageTextView.setText(getString(R.string.rate_this_app_dialog_message));
                }
            });

            // Only a newly built dialog is shown; a found one is already in the fragment manager.
            // A missing remind time reads as 0, so the first check always passes. Example: remind
            // chosen at T, reopened at T+23h: 82,800,000 is not more than 86,400,000, so nothing
            // is shown.
            if (!fragmentAdded) {
                long lastTimeTriedToRate = prefs.getLong(PROP_RATE_APP_REMIND_ME_LATER_TIME, 0);
                if ((System.currentTimeMillis() - lastTimeTriedToRate) > REMIND_USER_TO_RATE_ONCE_PER_DAY) {
                    dialogFragment.show(mFragmentManager, FRAGMENT_RATE_THIS_APP);
                }
            }
        }

    }

    /**
     * Launch Market
     */
    private void launchMarket() {

        // The market URL resource is a format string filled with this app's package name.
        Uri uri = Uri.parse(String.format(getString(R.string.market_url), getPackageName()));

        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            // Devices without a handler for the URI get a toast instead of a crash.
            Toast.makeText(this, R.string.couldnt_launch_market, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Clears any error or carousel fragment, shows the loading fragment and starts the banner
     * chain; results replace the loading fragment through the carousel or error paths.
     */
    private void initCampaignArea() {
        hideAndShowFragments(mFragmentManager.findFragmentByTag(FRAGMENT_COOP_BANNER_ERROR),
                mFragmentManager.findFragmentByTag(FRAGMENT_COOP_BANNER_CAROUSEL));

        Fragment coopBannerLoading = Fragment.instantiate(this, CoopBannerLoadingFragment.class.getName());
        mFragmentManager.beginTransaction().add(R.id.fragment_coop_banner_container,
                coopBannerLoading, FRAGMENT_COOP_BANNER_LOADING).commit();
        getSupportLoaderManager().restartLoader(BANNER_LOADER, null, mTallazoBannerLoader);
    }

    /**
     * Displays fragment with loaded list of images
     * Notice: fragments should be remove from memory f.e. by Android kill memory task
     * so you need check each time is fragment null or not
     *
     * @param banners
     */
    private void initCoopBannerCarousel(List<CoopBanner> banners) {

        // Loading and error fragments are removed before the carousel is added or updated.
        hideAndShowFragments(mFragmentManager.findFragmentByTag(FRAGMENT_COOP_BANNER_LOADING),
                mFragmentManager.findFragmentByTag(FRAGMENT_COOP_BANNER_ERROR));

        CoopBannerCarouselFragment carouselFragment = (CoopBannerCarouselFragment)
                mFragmentManager.findFragmentByTag(FRAGMENT_COOP_BANNER_CAROUSEL);
        // An existing carousel is refilled in place rather than replaced, keeping the fragment and
        // its adapter.
        if (carouselFragment == null) {
            carouselFragment = CoopBannerCarouselFragment.newInstance(banners);
            mFragmentManager.beginTransaction().add(R.id.fragment_coop_banner_container,
                    carouselFragment, FRAGMENT_COOP_BANNER_CAROUSEL).commit();
        } else {
            carouselFragment.clearCarousel();
            carouselFragment.addItemsToCarousel(banners);
            carouselFragment.notifyDataSetChanged();
        }
    }

    /**
     * A new error fragment is added after the loading and carousel fragments are removed; its
     * try-again button comes back to onClick.
     */
    private void initCoopBannerErrorFragment() {
        hideAndShowFragments(mFragmentManager.findFragmentByTag(FRAGMENT_COOP_BANNER_LOADING),
                mFragmentManager.findFragmentByTag(FRAGMENT_COOP_BANNER_CAROUSEL));

        Fragment bannerErrorFragment = Fragment.instantiate(this, CoopBannerErrorFragment.class.getName());
        mFragmentManager.beginTransaction().add(R.id.fragment_coop_banner_container,
                bannerErrorFragment, FRAGMENT_COOP_BANNER_ERROR).commit();
    }

    /**
     * Helper method
     * removes the given fragments if they are added
     */
    private void hideAndShowFragments(Fragment fragmentToHide,
                                      Fragment fragmentToRemove) {
        // Despite the name, both arguments are removed, with fade animations. Null or not-added
        // fragments are skipped, so missing tags are harmless.
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        if (fragmentToHide != null && fragmentToHide.isAdded()) {
            transaction.remove(fragmentToHide);
        }
        if (fragmentToRemove != null && fragmentToRemove.isAdded()) {
            transaction.remove(fragmentToRemove);
        }
        transaction.commit();
    }


    /**
     * Cancelling the rate dialog is treated like "remind me later": count reset and time recorded.
     */
    @Override
    public void cancel() {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putInt("app_launch_count", 0)
                .putLong(FrontPageActivity.PROP_RATE_APP_REMIND_ME_LATER_TIME, System.currentTimeMillis())
                .commit();
    }

    @Override
    public void dismiss() {
    }

    /**
     * Returns a new list holding every banner whose type differs from bannerType, in the original
     * order; the input list is not changed.
     */
    private List<CoopBanner> removeBannersByType(CoopBanner.BannerType bannerType, List<CoopBanner> banners) {
        List<CoopBanner> newBannersList = new ArrayList<CoopBanner>();
        for (CoopBanner banner : banners) {
            if (!(bannerType == banner.getBannerType())) {
                newBannersList.add(banner);
            }
        }
        return newBannersList;
    }

    /**
     * Clears mBanners before restarting, because the banner callback appends to the list.
     */
    private void invalidateBannerCarousel() {
        mBanners.clear();
        getSupportLoaderManager().restartLoader(BANNER_LOADER, null, mTallazoBannerLoader);
    }

    /**
     * Registers with GCM when no registration id is stored; if one exists but the server has no
     * record, sends it to the server; otherwise checks the subscription.
     */
    private void initPushNotifications() {
        Context context = getApplicationContext();
        if (NotificationUtil.isGCMSupported(context)) {
            String deviceRegistrationID = GCMRegistrar.getRegistrationId(context);
            if (TextUtils.isEmpty(deviceRegistrationID)) {
                GCMRegistrar.register(context, getString(R.string.gcm_sender_id));
            } else if (!GCMRegistrar.isRegisteredOnServer(context)) {
                NotificationUtil.registerOnServer(deviceRegistrationID, context);
            } else {
                // check whether we are subscribed on server
                // if user has logged out and logged in as another user
                // we need to subscribe them again
                NotificationUtil.syncSubscription(context);
            }
        }
    }

    /**
     * Callbacks for the remote banner loader, the first step of the banner chain.
     */
    private class TallazoBannerLoader implements LoaderManager.LoaderCallbacks<List<CoopBanner>> {

        @Override
        public Loader<List<CoopBanner>> onCreateLoader(int id, Bundle args) {
            return new RlzBannerLoader(getApplicationContext());
        }

        @Override
        public void onLoadFinished(Loader<List<CoopBanner>> loader, List<CoopBanner> data) {
            final BaseAsyncTaskLoader<List<CoopBanner>> _loader = (BaseAsyncTaskLoader) loader;
            final List<CoopBanner> _data = data;
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A remote failure shows the error fragment only for unauthenticated users;
                    // authenticated users go on to special offers, which can still fill the
                    // carousel.
                    if (_loader.getLoadException() != null &&
                            !CoopAuthUtils.isAuthenticated()) {
                        initCoopBannerErrorFragment();
                        isBannerLoaderFailed = true;
                    } else {
                        mBanners.addAll(_data);
                        isBannerLoaderFailed = false;
                        if (CoopAuthUtils.isAuthenticated()) {
                            // The carousel is then built by the activity's onLoadFinished, after
                            // the special offers are merged in.
                            getSupportLoaderManager().restartLoader(SPECIAL_OFFERS_LOADER, null, FrontPageActivity.this);
                        } else {
                            if (mBanners.isEmpty()) {
                                // The unauthenticated path gets the same placeholder rule as the
                                // special-offers path.
                                mBanners.add(new DefaultBanner());
                            }
                            initCoopBannerCarousel(mBanners);
                        }
                    }
                }
            });
        }

        @Override
        public void onLoaderReset(Loader<List<CoopBanner>> loader) {
        }
    }



}
