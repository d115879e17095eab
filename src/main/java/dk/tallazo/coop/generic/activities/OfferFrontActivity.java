/*
 * Shows the offers front page: four tappable sections (special offers, this week's catalogue,
 * product categories, next week's catalogue) inside a pull-to-refresh scroll view, with unread
 * badges on two icons. The offer and category sections start locked and are unlocked only when a
 * database count loader reports at least one offer of the matching type. A pull starts a sync
 * through SyncDataService, and local broadcasts from the sync lock both sections on start and
 * restart both count loaders on finish. Dirty-state events from the application's
 * DirtyStateManager refresh the badges, both on return to the foreground and live while the
 * activity is started.
 */
package dk.tallazo.coop.generic.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.google.android.imageloader.ImageLoader;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.readystatesoftware.viewbadger.BadgeView;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.DirtyStateManager;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.core.SyncDataService;
import dk.tallazo.coop.generic.core.oauth.CoopAuthUtils;
import dk.tallazo.coop.generic.data.OfferType;
import dk.tallazo.coop.generic.data.loader.CountOffersDbLoader;
import dk.tallazo.coop.generic.gcm.NotificationUtil;
import dk.tallazo.coop.generic.ui.fragment.NotificationManagementDialogFragment;
import dk.tallazo.coop.generic.ui.generic.BaseActivity;
import dk.tallazo.coop.generic.ui.util.ViewUtil;

import java.util.Calendar;

public class OfferFrontActivity extends BaseActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Long>, DirtyStateManager.LiveDirtyStateListener, PullToRefreshBase.OnRefreshListener<ScrollView> {

    static final String LOG_TAG = OfferFrontActivity.class.getSimpleName();

    /**
     * Loader ids that onCreateLoader and onLoadFinished use to tell the regular count (which gates
     * categories) from the special count (which gates the offer list).
     */
    private static final int COUNT_REGULAR_OFFERS_LOADER = 100;
    private static final int COUNT_SPECIAL_OFFERS_LOADER = 200;
    private static final String ALERT_MANAGEMENT_DIALOG = "alert_management_dialog";
    /**
     * Subscriber key for this screen in DirtyStateManager, so its dirty flags are tracked
     * separately from other screens subscribed to the same events.
     */
    private static final String DIRTY_STATE_TAG = "offer_front";
    /**
     * Preference key that records that the pull-to-refresh hint animation has been played, so it
     * plays once per install.
     */
    private static final String PROP_GUIDE_PULL_SHOWN = "guide_pull_to_refresh_shown";


    private View mOfferListSection;
    private TextView mCategoryListSection;
    private BadgeView mOfferBadge;
    private BadgeView mCatalogueBadge;
    private PullToRefreshScrollView mScrollView;
    private DirtyStateManager mDirtyStateManager;
    private ImageLoader mImageLoader;
    /**
     * Number of count loaders created but not yet finished; raised in onCreateLoader, lowered in
     * onLoadFinished, and the header and progress state are settled only when it returns to zero.
     */
    private int mRunningLoaders;
    /**
     * True between a user pull and the moment all count loaders finish, so sync progress shows in
     * the pull header instead of the action-bar spinner.
     */
    private boolean mManualRefreshing;
    /**
     * Locked flags mirror whether a section is disabled because its offers are not confirmed
     * present; initProductSections uses them to decide whether a count loader must be restarted.
     */
    private boolean mOffersLocked;
    private boolean mCategoriesLocked;

    /*Receivers*/
    private BroadcastReceiver mSyncOffersReceiver;
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Reacts to sync start and finish broadcasts; registered only between onStart and onStop, so a
     * sync that ends while stopped is handled through initProductSections instead.
     */
    private class SyncOffersBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("dk.coop.intent.SYNC_OFFERS_STARTED".equals(action)) {
                // During a manual pull the pull header already shows progress, so the action-bar
                // spinner is shown only for syncs that were not started by a pull.
                if (!mManualRefreshing) {
                    setSupportProgressBarIndeterminateVisibility(true);
                }
                mOffersLocked = true;
                mCategoriesLocked = true;
                disableSection(mOfferListSection);
                disableSection(mCategoryListSection);

            } else if ("dk.coop.intent.SYNC_OFFERS_FINISHED".equals(action)) {
                final LoaderManager lm = getSupportLoaderManager();
                // Resets the counter before restarting both loaders, so the two onCreateLoader
                // calls bring it to 2 and the second onLoadFinished brings it back to 0, which
                // triggers the header update.
                mRunningLoaders = 0;
                lm.restartLoader(COUNT_SPECIAL_OFFERS_LOADER, null, OfferFrontActivity.this);
                lm.restartLoader(COUNT_REGULAR_OFFERS_LOADER, null, OfferFrontActivity.this);
            } else {
                LogWrapper.w(LOG_TAG, "Receiver action is not supported: " + action);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticLogUtils.getInstance().trackScreen(getClass().getSimpleName());
        // Window features must be requested before setContentView, otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_offer_frontpage);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setCustomView(R.layout.view_logo);
        actionBar.setDisplayShowCustomEnabled(true);
        /*Instantiate resources*/
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mSyncOffersReceiver = new SyncOffersBroadcastReceiver();
        final CoopApplication app = (CoopApplication) getApplication();
        mDirtyStateManager = app.getDirtyStateManager();
        // Subscriptions live from onCreate to onDestroy, while the live listeners are only
        // registered from onStart to onStop; in between, changes are caught by isDirty checks in
        // onStart.
        mDirtyStateManager.subscribe(DirtyStateManager.EVENT_GENERAL_ALERT, DIRTY_STATE_TAG);
        mDirtyStateManager.subscribe(DirtyStateManager.EVENT_SPECIAL_ALERT, DIRTY_STATE_TAG);
        mImageLoader = (ImageLoader) app.getSystemService("com.google.android.imageloader");

        mScrollView = (PullToRefreshScrollView) findViewById(R.id.scroll_view);
        mOfferListSection = findViewById(R.id.offer_list);
        final View thisWeekCatalogueSection = findViewById(R.id.pdf_catalogue);
        mCategoryListSection = (TextView) findViewById(R.id.category_list);
        final View nextWeekCatalogueSection = findViewById(R.id.next_week_offers);

        setupPullHeader();

        final ImageView thisWeekIcon = (ImageView) findViewById(R.id.pdf_catalogue_icon);
        final ImageView nextWeekIcon = (ImageView) findViewById(R.id.next_week_offer_icon);
        final ImageView offerIcon = (ImageView) findViewById(R.id.special_offer_icon);

        final Context context = getApplicationContext();
        final int unreadOffers = NotificationUtil.getUnreadSpecialOffers(context);
        // The badge text is the count at creation time; onDirty later replaces it when special
        // alerts change.
        mOfferBadge = ViewUtil.buildBadge(String.valueOf(unreadOffers), context, offerIcon);
        // The offer badge appears only for an authenticated user with at least one unread special
        // offer, the same rule onDirty applies.
        if (CoopAuthUtils.isAuthenticated() && unreadOffers > 0) {
            mOfferBadge.show();
        }
        mCatalogueBadge = ViewUtil.buildBadge(R.string.catalogue_badge, context, thisWeekIcon);
        if (NotificationUtil.hasUnreadGeneralAlerts(context)) {
            mCatalogueBadge.show();
        }
        final TextView offerListText = (TextView) findViewById(R.id.offer_list_text);
        final TextView pdfCatText = (TextView) findViewById(R.id.pdf_catalogue_text);
        final TextView nextWeekOfferText = (TextView) findViewById(R.id.next_week_offer_text);

        /*Apply fonts*/
        offerListText.setTypeface(FontManager.MAIN_BOLD.getTypeface());
        pdfCatText.setTypeface(FontManager.MAIN_BOLD.getTypeface());
        mCategoryListSection.setTypeface(FontManager.MAIN_BOLD.getTypeface());
        nextWeekOfferText.setTypeface(FontManager.MAIN_BOLD.getTypeface());

        /*Set OnClickListeners*/
        mOfferListSection.setOnClickListener(this);
        thisWeekCatalogueSection.setOnClickListener(this);
        mCategoryListSection.setOnClickListener(this);
        nextWeekCatalogueSection.setOnClickListener(this);
        /*Lock offer and categories by default*/
        mOffersLocked = mCategoriesLocked = true;
        disableSection(mOfferListSection);
        disableSection(mCategoryListSection);
        /*At Saturday or Sunday the next weeks catalogues are available*/
        if (canViewNextWeekOffers()) {
            bindIcon(getString(R.string.next_week_catalogue_thumb), R.drawable.offer_next_week_selector, nextWeekIcon);
        } else {
            disableSection(nextWeekCatalogueSection);
        }
        // The this-week icon is always bound, while the next-week icon is bound only on days
        // canViewNextWeekOffers allows.
        bindIcon(getString(R.string.this_week_catalogue_thumb), R.drawable.offer_this_week_selector, thisWeekIcon);
    }

    /**
     * Sets the pull labels and last-update text, registers this activity for pulls, and on first
     * ever visit plays the library's pull demo animation.
     */
    private void setupPullHeader() {
        final ILoadingLayout headerProxy = mScrollView.getLoadingLayoutProxy(true, false);
        headerProxy.setPullLabel(getString(R.string.offers_pull_label));
        headerProxy.setReleaseLabel(getString(R.string.offers_release_label));
        headerProxy.setRefreshingLabel(getString(R.string.offers_refreshing_label));
        final String headerText = getFormattedLastUpdateDate();
        // A null header text means no sync date is stored, so the library's default last-updated
        // label is kept.
        if (headerText != null) {
            headerProxy.setLastUpdatedLabel(headerText);
        }
        mScrollView.setOnRefreshListener(this);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final boolean shown = prefs.getBoolean(PROP_GUIDE_PULL_SHOWN, false);
        if (!shown) {
            // The flag is committed before the demo is scheduled, so the hint is not repeated even
            // if the activity closes before the 500 ms delay runs.
            prefs.edit().putBoolean(PROP_GUIDE_PULL_SHOWN, true).commit();
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScrollView.demo();
                }
            }, 500);
        }
    }

    @Override
    protected void onDestroy() {
        // Balances the two subscribe calls in onCreate with the same events and tag.
        mDirtyStateManager.unsubscribe(DirtyStateManager.EVENT_SPECIAL_ALERT, DIRTY_STATE_TAG);
        mDirtyStateManager.unsubscribe(DirtyStateManager.EVENT_GENERAL_ALERT, DIRTY_STATE_TAG);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        /*Display proper loading state for offers*/
        initProductSections();
        /*Update view with latest state*/
        if (mDirtyStateManager.isDirty(DirtyStateManager.EVENT_GENERAL_ALERT, DIRTY_STATE_TAG)) {
            onDirty(DirtyStateManager.EVENT_GENERAL_ALERT);
        }
        if (mDirtyStateManager.isDirty(DirtyStateManager.EVENT_SPECIAL_ALERT, DIRTY_STATE_TAG)) {
            onDirty(DirtyStateManager.EVENT_SPECIAL_ALERT);
        }
        /*Handle switch of active state*/
        mDirtyStateManager.registerLiveListener(DirtyStateManager.EVENT_SPECIAL_ALERT, this);
        mDirtyStateManager.registerLiveListener(DirtyStateManager.EVENT_GENERAL_ALERT, this);
        /*Listen for sync offers*/
        final IntentFilter filter = new IntentFilter();
        filter.addAction("dk.coop.intent.SYNC_OFFERS_STARTED");
        filter.addAction("dk.coop.intent.SYNC_OFFERS_FINISHED");
        // The receiver is registered only while started; sync broadcasts sent while stopped are
        // not delivered to this activity.
        mLocalBroadcastManager.registerReceiver(mSyncOffersReceiver, filter);
    }

    @Override
    protected void onStop() {
        // Mirrors onStart so no listener or receiver outlives the visible period.
        mDirtyStateManager.unregisterLiveListener(DirtyStateManager.EVENT_SPECIAL_ALERT, this);
        mDirtyStateManager.unregisterLiveListener(DirtyStateManager.EVENT_GENERAL_ALERT, this);
        mLocalBroadcastManager.unregisterReceiver(mSyncOffersReceiver);
        super.onStop();
    }

    @Override
    public void onDirty(int topic) {
        final Context context = getApplicationContext();
        switch (topic) {
            case DirtyStateManager.EVENT_SPECIAL_ALERT:
                final int unreadOffers = NotificationUtil.getUnreadSpecialOffers(context);
                // Example: authenticated with 3 unread offers sets the text to "3" and shows the
                // badge; logged out or 0 unread hides it.
                if (CoopAuthUtils.isAuthenticated() && unreadOffers > 0) {
                    mOfferBadge.setText(String.valueOf(unreadOffers));
                    mOfferBadge.show();
                } else {
                    mOfferBadge.hide();
                }
                break;
            case DirtyStateManager.EVENT_GENERAL_ALERT:
                final boolean unreadAlerts = NotificationUtil.hasUnreadGeneralAlerts(context);
                if (unreadAlerts) {
                    mCatalogueBadge.show();
                } else {
                    mCatalogueBadge.hide();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        final Context context = getApplicationContext();

        if (viewId == R.id.offer_list) {
            final Intent intent = new Intent(context, ProductListActivity.class);
            // Tells the next screen whether the badge was visible at tap time, so it can reset the
            // unread state only when there was something to reset.
            intent.putExtra("reset_offer_badge", mOfferBadge.isShown());
            final Parcelable offerType = OfferType.SPECIAL_OFFER;
            intent.putExtra("offer_type", offerType);
            startActivity(intent);

        } else if (viewId == R.id.pdf_catalogue) {
            final Intent intent = new Intent(context, CatalogueActivity.class);
            intent.putExtra("reset_catalogue_badge", mCatalogueBadge.isShown());
            intent.putExtra("catalogue_url", getString(R.string.this_week_catalogue_url));
            startActivity(intent);

        } else if (viewId == R.id.category_list) {
            final Intent intent = new Intent(context, ProductCategoryListActivity.class);
            startActivity(intent);

        } else if (viewId == R.id.next_week_offers) {
            // Reuses CatalogueActivity with the next-week URL and a loading text instead of a
            // badge flag, since that section has no badge.
            final Intent intent = new Intent(context, CatalogueActivity.class);
            intent.putExtra("catalogue_url", getString(R.string.next_week_catalogue_url));
            intent.putExtra("next_catalogue_name",
                    getString(R.string.next_catalogue_loading_text));
            startActivity(intent);
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
        final CoopApplication app = CoopApplication.getInstance();
        app.setOffersSynchronizing(true);
        final Intent intent = new Intent(app, SyncDataService.class);
        intent.putExtra("sync_command", 20);
        SyncDataService.runIntentInService(intent, app);
        // Set after the service is started, so the SYNC_OFFERS_STARTED broadcast sees a manual
        // refresh and skips the action-bar spinner.
        mManualRefreshing = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.offer_front, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        final int id = item.getItemId();
        // Navigates up to the explicit front page rather than relying on the back stack.
        if (id == android.R.id.home) { /*Navigate back to frontpage*/
            NavUtils.navigateUpTo(this, new Intent(getApplicationContext(), FrontPageActivity.class));
        } else if (id == R.id.menu_alert_settings) {
            final NotificationManagementDialogFragment dialog = new NotificationManagementDialogFragment();
            dialog.show(getSupportFragmentManager(), ALERT_MANAGEMENT_DIALOG);
        } else {
            // Unknown items fall back to the base class so its own menu entries keep working.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public Loader<Long> onCreateLoader(int id, Bundle args) {
        CountOffersDbLoader loader;
        mRunningLoaders++;
        if (id == COUNT_REGULAR_OFFERS_LOADER) {
            loader = new CountOffersDbLoader(OfferType.REGULAR_OFFER, getApplicationContext());

        } else if (id == COUNT_SPECIAL_OFFERS_LOADER) {
            loader = new CountOffersDbLoader(OfferType.SPECIAL_OFFER, getApplicationContext());

        } else {
            // Only the two known ids are ever passed here, so any other id is a programming error.
            throw new IllegalStateException(String.format("Loader with id %d is not supported", id));
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Long> loader, Long numberOfOffers) {
        final int loaderId = loader.getId();
        if (numberOfOffers > 0) {
            switch (loaderId) {
                case COUNT_REGULAR_OFFERS_LOADER:
                    enableSection(mCategoryListSection);
                    mCategoriesLocked = false;
                    break;
                case COUNT_SPECIAL_OFFERS_LOADER:
                    enableSection(mOfferListSection);
                    mOffersLocked = false;
                    break;
            }
        }
        --mRunningLoaders;
        /*When all data is loaded, display to the user*/
        if (mRunningLoaders == 0) {
            if (mManualRefreshing) {
                // For a pull, the header animation is ended and the flag cleared; otherwise the
                // action-bar spinner is hidden and pulling is re-enabled, undoing the DISABLED
                // mode set while a sync was running.
                mScrollView.onRefreshComplete();
                mManualRefreshing = false;
            } else {
                setSupportProgressBarIndeterminateVisibility(false);
                mScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
            // The last-update label is refreshed because a finished sync normally stores a newer
            // sync date.
            final ILoadingLayout headerProxy = mScrollView.getLoadingLayoutProxy(true, false);
            final String headerText = getFormattedLastUpdateDate();
            if (headerText != null) {
                headerProxy.setLastUpdatedLabel(headerText);
            }
        }
    }

    /**
     * Nothing to release: results are only used to toggle views and flags.
     */
    @Override
    public void onLoaderReset(Loader<Long> loader) {

    }


    /**
     * Reads the last sync time from a different preference for members and for anonymous users,
     * and formats it with the localised date pattern into the last-update string. A missing value
     * (default -1) or any value of 0 or below yields null.
     */
    private String getFormattedLastUpdateDate() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final String lastUpdatePropKey = CoopAuthUtils.isAuthenticated() ?
                "last_member_offers_sync_date" : "last_user_offers_sync_date";
        final long lastUpdateDate = prefs.getLong(lastUpdatePropKey, -1);
        String formattedText = null;
        if (lastUpdateDate > 0) {
            formattedText = getString(R.string.last_update_date,
                    DateFormat.format(getString(R.string.offers_pull_date_format), lastUpdateDate));
        }
        return formattedText;
    }

    /**
     * setEnabled on a ViewGroup does not change its children, so the method recurses through the
     * whole subtree to disable every text and icon inside the section.
     */
    private void disableSection(View section) {
        section.setEnabled(false);

        if (section instanceof ViewGroup) {
            final ViewGroup layout = (ViewGroup) section;
            final int childCount = layout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = layout.getChildAt(i);
                disableSection(child);
            }
        }

    }

    /**
     * Exact counterpart of disableSection, re-enabling every view in the subtree.
     */
    private void enableSection(View section) {
        section.setEnabled(true);

        if (section instanceof ViewGroup) {
            final ViewGroup layout = (ViewGroup) section;
            final int childCount = layout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = layout.getChildAt(i);
                enableSection(child);
            }
        }
    }

    /**
     * Loads a remote thumbnail into imageView through the shared ImageLoader, with defaultIcon as
     * the placeholder and the fallback on failure.
     */
    private void bindIcon(String url, final int defaultIcon, final ImageView imageView) {
        final ImageLoader.BindResult bindResult = mImageLoader.bind(
                imageView,
                url,
                new ImageLoader.Callback() {

                    @Override
                    public void onImageLoaded(ImageView view, String url) {
                        /*Do nothing. Image is already applied*/
                    }

                    @Override
                    public void onImageError(ImageView view, String url, Throwable error) {
                        // An asynchronous failure replaces whatever was shown with the local
                        // default icon.
                        view.setImageResource(defaultIcon);
                    }
                }
        );

        // While loading, or after an immediate failure, the default icon is shown at once; an
        // image already in the cache is left in place.
        if (bindResult == ImageLoader.BindResult.LOADING || bindResult == ImageLoader.BindResult.ERROR) {
            imageView.setImageResource(defaultIcon);
        }
    }

    /**
     * Returns true only on Friday or Saturday according to the device calendar's current day;
     * every other day disables the next-week section in onCreate.
     */
    private boolean canViewNextWeekOffers() {
        final Calendar today = Calendar.getInstance();
        final int dayOfWeek = today.get(Calendar.DAY_OF_WEEK);
        return dayOfWeek == Calendar.FRIDAY || dayOfWeek == Calendar.SATURDAY;
    }

    /**
     * Brings the sections in line with the current sync state on every onStart, restarting a count
     * loader only for a section that is locked while no sync runs.
     */
    private void initProductSections() {
        final LoaderManager lm = getSupportLoaderManager();
        final CoopApplication app = (CoopApplication) getApplication();
        final boolean offersSynchronizing = app.areOffersSynchronizing();
        // Pulling is blocked while a sync is in progress; onLoadFinished turns it back on after
        // the loaders finish.
        if (offersSynchronizing) {
            mScrollView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
        // Example: returning to the screen after a sync ended while stopped leaves the sections
        // locked with no sync running, so the loaders are restarted to unlock them.
        if (mOffersLocked && !offersSynchronizing) { /*When for any reason app is not synchronizing*/
            lm.restartLoader(COUNT_SPECIAL_OFFERS_LOADER, null, this);
        } else if (!mOffersLocked && offersSynchronizing) {
            /*App is synchronizing and offers is unlocked*/
            setSupportProgressBarIndeterminateVisibility(true);
            disableSection(mOfferListSection);
        }
        // Same rule as for the offer list, applied to the category section and the regular-offer
        // count loader.
        if (mCategoriesLocked && !offersSynchronizing) {
            lm.restartLoader(COUNT_REGULAR_OFFERS_LOADER, null, this);
        } else if (!mCategoriesLocked && offersSynchronizing) {
            setSupportProgressBarIndeterminateVisibility(true);
            disableSection(mCategoryListSection);

        }
    }
}
