/*
 * Shows a front page of offer and catalogue sections, enabling each section only once loaded data
 * shows it has content. Two database count loaders report how many regular and special offers
 * exist, and a web-backed loader reports which catalogues exist; their results enable sections and
 * set click targets. Sync start and finish broadcasts lock the offer sections and restart the
 * count loaders, and pull-to-refresh starts a sync. A counter of unfinished count loaders decides
 * when to stop the progress indicators and refresh the last-updated label, while dirty-state
 * events for two alert kinds update the two badges.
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
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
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
import dk.tallazo.coop.generic.data.CatalogueLinks2VO;
import dk.tallazo.coop.generic.data.OfferType;
import dk.tallazo.coop.generic.data.loader.Catalogue2Loader;
import dk.tallazo.coop.generic.data.loader.CountOffersDbLoader;
import dk.tallazo.coop.generic.gcm.NotificationUtil;
import dk.tallazo.coop.generic.ui.fragment.NotificationManagementDialogFragment;
import dk.tallazo.coop.generic.ui.generic.BaseActivity;
import dk.tallazo.coop.generic.ui.util.ViewUtil;

import java.util.Calendar;

/**
 * The activity is itself the click handler, the count-loader callback, the live dirty-state
 * listener and the pull-to-refresh listener, so every handler below shares its fields.
 */
public class OfferFrontKvicklyActivity extends BaseActivity
		implements View.OnClickListener, 
		LoaderManager.LoaderCallbacks<Long>,
		DirtyStateManager.LiveDirtyStateListener,
		PullToRefreshBase.OnRefreshListener<ScrollView> {
	
	static final String LOG_TAG = OfferFrontKvicklyActivity.class.getSimpleName();
	
	private static final String ALERT_MANAGEMENT_DIALOG = "alert_management_dialog";
	
	/**
	 * Loader ids must be distinct within the one LoaderManager; this id has its own anonymous
	 * callbacks, because onCreateLoader below throws for anything but the two count ids.
	 */
	private static final int WEB_BASED_CATALOGUE_LOADER = 300;
	
	/**
	 * The same tag must be used for subscribe, isDirty and unsubscribe, or the dirty flags for
	 * this screen are never seen.
	 */
	private static final String DIRTY_STATE_TAG = "offer_front";
	private static final int COUNT_SPECIAL_OFFERS_LOADER = 200;
	private static final int COUNT_REGULAR_OFFERS_LOADER = 100;
	/**
	 * Preference flag that limits the pull-to-refresh demo to the first time the screen is set up.
	 */
	private static final String PROP_GUIDE_PULL_SHOWN = "guide_pull_to_refresh_shown";
	
	private PullToRefreshScrollView mScrollView;
	private BadgeView mCatalogueBadge;
	private BadgeView mOfferBadge;
	private View thisWeekCatalogueSection;
	private View mOfferListSection;
	private TextView mCategoryListSection;
	private View nextWeekCatalogueSection;
	
	ImageView thisWeekIcon;
	ImageView nextWeekIcon;
	private ImageLoader mImageLoader;
	
	private DirtyStateManager mDirtyStateManager;
	
	private LocalBroadcastManager mLocalBroadcastManager;
	
	private BroadcastReceiver mSyncOffersReceiver;
	
	/**
	 * Count loaders created but not yet finished; onLoadFinished stops the progress indicators
	 * only when this drops back to zero.
	 */
	private int mRunningLoaders;
	
	/**
	 * True while the section is disabled; a section starts locked, is unlocked when its count is
	 * above zero, and is locked again when a sync starts.
	 */
	private boolean mOffersLocked;
	private boolean mCategoriesLocked;
	/**
	 * Set by onRefresh so that finishing loaders end the pull animation instead of hiding the
	 * action bar spinner.
	 */
	private boolean mManualRefreshing;

	/**
	 * Stays null until the catalogue loader reports that catalogue; onClick ignores taps on its
	 * section while null.
	 */
	private String thisWeekCatalogueUrl;
	private String nextWeekCatalogueUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticLogUtils.getInstance().trackScreen(getClass().getSimpleName());
		
		// Android requires window features to be requested before setContentView.
		this.requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		this.setContentView(R.layout.activity_offer_frontpage);
		ActionBar ab = this.getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setCustomView(R.layout.view_logo);
		ab.setDisplayShowCustomEnabled(true);
		
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		mSyncOffersReceiver = new SyncOffersBroadcastReceiver();
		
		CoopApplication application = (CoopApplication) this.getApplication();
		mDirtyStateManager = application.getDirtyStateManager();
		// 7 = catalogue alerts, 6 = special offers
		mDirtyStateManager.subscribe(DirtyStateManager.EVENT_GENERAL_ALERT, DIRTY_STATE_TAG);
		// The subscription lasts from onCreate to onDestroy, while the live listener only lasts
		// from onStart to onStop; onStart asks isDirty for this tag to catch up on changes that
		// arrived in between.
		mDirtyStateManager.subscribe(DirtyStateManager.EVENT_SPECIAL_ALERT, DIRTY_STATE_TAG);
		
		// The image loader is fetched from the application by service name; bindIcon uses it for
		// catalogue thumbnails.
		mImageLoader = (ImageLoader) application.getSystemService("com.google.android.imageloader");
		
		mScrollView = (PullToRefreshScrollView) this.findViewById(R.id.scroll_view);
		mOfferListSection = this.findViewById(R.id.offer_list);
		thisWeekCatalogueSection = this.findViewById(R.id.pdf_catalogue);
		mCategoryListSection = (TextView) this.findViewById(R.id.category_list);
		nextWeekCatalogueSection = this.findViewById(R.id.next_week_offers);
		
		setupPullHeader();
		
		thisWeekIcon = (ImageView) this.findViewById(R.id.pdf_catalogue_icon);
		nextWeekIcon = (ImageView) this.findViewById(R.id.next_week_offer_icon);
		
		ImageView specialOffersTabIcon = (ImageView) this.findViewById(R.id.special_offer_icon);
		Context appContext = this.getApplicationContext();
		int unreadSpecialOffers = NotificationUtil.getUnreadSpecialOffers(appContext);
		// The badge is built with the current count even when it stays hidden, so a later show
		// only needs a text update; it is shown under the same rule that onDirty applies.
		mOfferBadge = ViewUtil.buildBadge(String.valueOf(unreadSpecialOffers), appContext, specialOffersTabIcon);
		
		if (CoopAuthUtils.isAuthenticated() && unreadSpecialOffers > 0) {
			mOfferBadge.show();
		}
		
		// The catalogue badge carries a fixed string rather than a count, so it only needs showing
		// or hiding.
		mCatalogueBadge = ViewUtil.buildBadge(R.string.catalogue_badge, appContext, thisWeekIcon);
		
		if (NotificationUtil.hasUnreadGeneralAlerts(appContext)) {
			mCatalogueBadge.show();
		}
		
		TextView offerListText = (TextView) this.findViewById(R.id.offer_list_text);
		TextView pdfCatText = (TextView) this.findViewById(R.id.pdf_catalogue_text);
		TextView nextWeekOfferText = (TextView) this.findViewById(R.id.next_week_offer_text);
		offerListText.setTypeface(FontManager.MAIN_BOLD.getTypeface());
		pdfCatText.setTypeface(FontManager.MAIN_BOLD.getTypeface());
		mCategoryListSection.setTypeface(FontManager.MAIN_BOLD.getTypeface());
		nextWeekOfferText.setTypeface(FontManager.MAIN_BOLD.getTypeface());
		
		mOfferListSection.setOnClickListener(this);
		thisWeekCatalogueSection.setOnClickListener(this);
		mCategoryListSection.setOnClickListener(this);
		nextWeekCatalogueSection.setOnClickListener(this);

		// Both sections start locked and disabled, with the offer list also hidden; onStart then
		// starts their count loaders unless a sync is running.
		mOffersLocked = true;
		mCategoriesLocked = true;
		mOfferListSection.setVisibility(View.GONE);
		disableSection(mOfferListSection);
		disableSection(mCategoryListSection);
	}
	
	/**
	 * Only the top header is configured, as getLoadingLayoutProxy(true, false) selects the start
	 * layout. On the first run the flag is written before the demo is posted, and the 500 ms delay
	 * lets the layout settle before the demo animates it.
	 */
	private void setupPullHeader() {
		ILoadingLayout proxy = mScrollView.getLoadingLayoutProxy(true, false);
		proxy.setPullLabel(getString(R.string.offers_pull_label));
		proxy.setReleaseLabel(getString(R.string.offers_release_label));
		proxy.setRefreshingLabel(getString(R.string.offers_refreshing_label));
		String lastUpdate = getFormattedLastUpdateDate();
		if (lastUpdate != null)
			proxy.setLastUpdatedLabel(lastUpdate);
		mScrollView.setOnRefreshListener(this);
		 
		Context appContext = this.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		if (!prefs.getBoolean(PROP_GUIDE_PULL_SHOWN, false)) {
			prefs.edit().putBoolean(PROP_GUIDE_PULL_SHOWN, true).commit();
			uiHandler.postDelayed(new Runnable() {
				public void run() {
					mScrollView.demo();
				}
			}, 500);
		}
	}
	
	/**
	 * Mirrors the two subscriptions made in onCreate, so the manager keeps no entries for this tag
	 * after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		mDirtyStateManager.unsubscribe(DirtyStateManager.EVENT_SPECIAL_ALERT, DIRTY_STATE_TAG);
		mDirtyStateManager.unsubscribe(DirtyStateManager.EVENT_GENERAL_ALERT, DIRTY_STATE_TAG);
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		// Loaders start first, then missed dirty events are replayed, and only then are the live
		// listener and the receiver registered, so nothing arriving while stopped is lost.
		super.onStart();
		
		initProductSections();
		initPDFSectionsUsingWebURL();
		
		if (mDirtyStateManager.isDirty(DirtyStateManager.EVENT_GENERAL_ALERT, DIRTY_STATE_TAG)) {
			onDirty(DirtyStateManager.EVENT_GENERAL_ALERT);
		}
		
		if (mDirtyStateManager.isDirty(DirtyStateManager.EVENT_SPECIAL_ALERT, DIRTY_STATE_TAG)) {
			onDirty(DirtyStateManager.EVENT_SPECIAL_ALERT);
		}
		
		mDirtyStateManager.registerLiveListener(DirtyStateManager.EVENT_SPECIAL_ALERT, this);
		mDirtyStateManager.registerLiveListener(DirtyStateManager.EVENT_GENERAL_ALERT, this);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("dk.coop.intent.SYNC_OFFERS_STARTED");
		filter.addAction("dk.coop.intent.SYNC_OFFERS_FINISHED");
		mLocalBroadcastManager.registerReceiver(mSyncOffersReceiver, filter);
	}
	
	@Override
	protected void onStop() {
		// Unregisters exactly what onStart registered, so no callback touches views while the
		// activity is stopped.
		mDirtyStateManager.unregisterLiveListener(DirtyStateManager.EVENT_SPECIAL_ALERT, this);
		mDirtyStateManager.unregisterLiveListener(DirtyStateManager.EVENT_GENERAL_ALERT, this);
		
		mLocalBroadcastManager.unregisterReceiver(mSyncOffersReceiver);
		
		super.onStop();
	}
	
	@Override
	public void onDirty(int state) {
		Context appContext = this.getApplicationContext();
		switch (state) {
		case DirtyStateManager.EVENT_SPECIAL_ALERT:
			int unreadSpecialOffers = NotificationUtil.getUnreadSpecialOffers(appContext);
			if (CoopAuthUtils.isAuthenticated() && unreadSpecialOffers > 0) {
				mOfferBadge.setText(String.valueOf(unreadSpecialOffers));
				mOfferBadge.show();
			} else {
				mOfferBadge.hide();
			}
			break;
		case DirtyStateManager.EVENT_GENERAL_ALERT:
			if (NotificationUtil.hasUnreadGeneralAlerts(appContext)) {
				mCatalogueBadge.show();
			} else {
				mCatalogueBadge.hide();
			}
			break;
		}
	}
	
	
	// ----------------------------
	// -- ON CLICK LISTENER METHODS
	// ----------------------------
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		Context appContext = this.getApplicationContext();
		if (id == R.id.offer_list) {
			Intent intent = new Intent(appContext, ProductListActivity.class);
			// Whether the badge was showing is passed on, so the next screen can tell whether
			// there was anything unread to reset.
			intent.putExtra("reset_offer_badge", mOfferBadge.isShown());
			intent.putExtra("offer_type", (Parcelable) OfferType.SPECIAL_OFFER);
			this.startActivity(intent);
		}
		else if (id == R.id.pdf_catalogue && thisWeekCatalogueUrl != null) {
			Intent intent = new Intent(appContext, CatalogueActivity.class);
			intent.putExtra("reset_catalogue_badge", mCatalogueBadge.isShown());
			intent.putExtra("catalogue_url", thisWeekCatalogueUrl);
			this.startActivity(intent);
		}
		else if (id == R.id.category_list) {
			Intent intent = new Intent(appContext, ProductCategoryListActivity.class);
			this.startActivity(intent);
		}
		else if (id == R.id.next_week_offers && nextWeekCatalogueUrl != null) {
			Intent intent = new Intent(appContext, CatalogueActivity.class);
			intent.putExtra("catalogue_url", nextWeekCatalogueUrl);
			this.startActivity(intent);
		}
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
		// manual refreshing ... just fire the sync, which takes care of loading the new data
		CoopApplication app = CoopApplication.getInstance();
		app.setOffersSynchronizing(true);
		Intent intent = new Intent(app, SyncDataService.class);
		intent.putExtra("sync_command", 20);
		SyncDataService.runIntentInService(intent, app);
		initPDFSectionsUsingWebURL();
		mManualRefreshing = true;
	}
	
	// -----------------------
	// -- ACTION BAR - OVERFLOW
	// -----------------------
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getSupportMenuInflater().inflate(R.menu.offer_front, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean eventConsumed;
		
		int id = item.getItemId();
		// Up always navigates to FrontPageActivity explicitly, not to whichever screen opened this
		// one.
		if (id == android.R.id.home) {
			NavUtils.navigateUpTo(this, new Intent(this.getApplicationContext(), FrontPageActivity.class));
			eventConsumed = true;
		}
		else if (id == R.id.menu_alert_settings) {
			NotificationManagementDialogFragment dialog = new NotificationManagementDialogFragment();
			dialog.show(this.getSupportFragmentManager(), ALERT_MANAGEMENT_DIALOG);
			eventConsumed = true;
		}
		else {
			eventConsumed = super.onOptionsItemSelected(item);
		}
		
		return eventConsumed;
	}
	
	
	// ----------------------
	// -- LOADER CALLBACKS --
	// ----------------------
	
	@Override
	public Loader<Long> onCreateLoader(int id, Bundle args) {
		// Counted on creation because restartLoader always creates a new loader; the finish
		// broadcast resets the counter before restarting both.
		mRunningLoaders++;
		CountOffersDbLoader loader;
		switch (id) {
		case COUNT_REGULAR_OFFERS_LOADER:
			loader = new CountOffersDbLoader(OfferType.REGULAR_OFFER, this.getApplicationContext());
			break;
		case COUNT_SPECIAL_OFFERS_LOADER:
			loader = new CountOffersDbLoader(OfferType.SPECIAL_OFFER, this.getApplicationContext());
			break;
		default:
				// The catalogue loader id never reaches this switch, because it is started with
				// its own callbacks.
				throw new IllegalStateException(String.format("Loader with id %d is not supported", id));
		}
		return loader;
	}
	
	@Override
	public void onLoadFinished(Loader<Long> loader, Long numberOfOffers) {
		int loaderId = loader.getId();
		
		// A zero count leaves the section locked and disabled, so the next onStart retries it.
		// Example: regular count 0 and special count 5 leaves categories disabled and makes the
		// offer list visible and enabled.
		if (numberOfOffers > 0) {
			switch (loaderId) {
			case COUNT_REGULAR_OFFERS_LOADER:
				enableSection(mCategoryListSection);
				mCategoriesLocked = false;
				break;
			case COUNT_SPECIAL_OFFERS_LOADER:
				mOfferListSection.setVisibility(View.VISIBLE);
				enableSection(mOfferListSection);
				mOffersLocked = false;
				break;
			}
		}
		
		// Example: both count loaders start and the counter is 2; the first finish brings it to 1
		// and does nothing more, and the second brings it to 0 and ends the progress display.
		mRunningLoaders--;
		if (mRunningLoaders == 0) {
			if (mManualRefreshing) {
				mScrollView.onRefreshComplete();
				mManualRefreshing = false;
			} else {
				// Re-enables pulling from the top, which initProductSections switched off while a
				// sync was running.
				setSupportProgressBarIndeterminateVisibility(false);
				mScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}
			
			ILoadingLayout proxy = mScrollView.getLoadingLayoutProxy(true, false);
			String lastUpdate = getFormattedLastUpdateDate();
			if (lastUpdate != null)
				proxy.setLastUpdatedLabel(lastUpdate);
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Long> loader) {}
	
	
	// --------------------------
	// -- PRIVATE HELPER METHODS
	// --------------------------
	
	private String getFormattedLastUpdateDate() {
		String lastUpdate = null;
		Context appContext = this.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		final String propertyName;
		if (CoopAuthUtils.isAuthenticated())
			propertyName = "last_member_offers_sync_date";
		else
			propertyName = "last_user_offers_sync_date";
		final long updateDate = prefs.getLong(propertyName, -1);
		if (updateDate > 0) {
			lastUpdate = this.getString(R.string.last_update_date, DateFormat.format(this.getString(R.string.offers_pull_date_format), updateDate));
		}
		return lastUpdate;
	}
	
	/**
	 * Recurses through the whole subtree so every child also looks disabled; the click listener
	 * stays attached, but Android delivers no clicks to a disabled view.
	 */
	private void disableSection(View view) {
		view.setEnabled(false);
		
		if (view instanceof ViewGroup) {
			ViewGroup layout = (ViewGroup) view;
			int size = layout.getChildCount();
			for (int i = 0; i < size; i++) {
				View child = layout.getChildAt(i);
				disableSection(child);
			}
		}
	}
	
	/**
	 * Exact inverse of disableSection, re-enabling the view and all its descendants.
	 */
	private void enableSection(View view) {
		view.setEnabled(true);
		
		if (view instanceof ViewGroup) {
			ViewGroup layout = (ViewGroup) view;
			int size = layout.getChildCount();
			for (int i = 0; i < size; i++) {
				View child = layout.getChildAt(i);
				enableSection(child);
			}
		}
	}
	
	/**
	 * The default icon is set at once when the image is still loading or failed, and again by the
	 * callback on a later error; a successful load leaves the loader's bitmap in place.
	 */
	private void bindIcon(String thumbUrl, final int defaultIcon, final ImageView icon) {
		ImageLoader.BindResult bindResult = mImageLoader.bind(icon, thumbUrl, new ImageLoader.Callback() {
			@Override public void onImageLoaded(ImageView view, String imageUrl) {}
			
			@Override
			public void onImageError(ImageView view, String imageUrl, Throwable error) {
				view.setImageResource(defaultIcon);
			}
		});
		
		if (bindResult == ImageLoader.BindResult.LOADING || bindResult == ImageLoader.BindResult.ERROR) {
			icon.setImageResource(defaultIcon);
		}
	}
	
	private boolean canViewNextWeekOffers() {
		Calendar now = Calendar.getInstance();
		int dayOfWeek = now.get(Calendar.DAY_OF_WEEK);
		return dayOfWeek == Calendar.FRIDAY || dayOfWeek == Calendar.SATURDAY;
	}
	
	/**
	 * Four cases for each section: locked and not syncing restarts its count loader; unlocked and
	 * syncing shows the spinner and disables it; locked and syncing waits for the finish
	 * broadcast; unlocked and not syncing is left as it is.
	 */
	private void initProductSections() {
		LoaderManager loaderManager = this.getSupportLoaderManager();
		boolean isSyncing = ((CoopApplication) this.getApplication()).areOffersSynchronizing();
		
		if (isSyncing) {
			// Pulling is turned off during a sync; onLoadFinished turns it back on once the counts
			// are reloaded.
			mScrollView.setMode(PullToRefreshBase.Mode.DISABLED);
		}
		
		if (mOffersLocked && !isSyncing) {
			loaderManager.restartLoader(COUNT_SPECIAL_OFFERS_LOADER, null, this);
		}
		else if (!mOffersLocked && isSyncing) {
			this.setSupportProgressBarIndeterminateVisibility(true);
			disableSection(mOfferListSection);
		}
		
		if (mCategoriesLocked && !isSyncing) {
			loaderManager.restartLoader(COUNT_REGULAR_OFFERS_LOADER, null, this);
		}
		else if (!mCategoriesLocked && isSyncing) {
			this.setSupportProgressBarIndeterminateVisibility(true);
			disableSection(mCategoryListSection);
		}
	}
	
	/**
	 * Gets the Website-based catalogues.
	 */
	private void initPDFSectionsUsingWebURL() {
		Log.i(LOG_TAG, "initProductSectionsUsingWebURL()");
		LoaderManager loaderManager = this.getSupportLoaderManager();
		loaderManager.restartLoader(WEB_BASED_CATALOGUE_LOADER, null, new LoaderManager.LoaderCallbacks<CatalogueLinks2VO>() {
			@Override
			public Loader<CatalogueLinks2VO> onCreateLoader(int id, Bundle args) {
				return new Catalogue2Loader(getApplicationContext());
			}

			@Override
			public void onLoadFinished(Loader<CatalogueLinks2VO> loader, CatalogueLinks2VO links) {
				Log.i(LOG_TAG, "onLoadFinished " + links);

				// A null result means no catalogue data, so both sections stay disabled and their
				// URLs keep any earlier value.
				if (links == null) {
					disableSection(thisWeekCatalogueSection);
					disableSection(nextWeekCatalogueSection);
				} else {
					if (links.current != null) {
						thisWeekCatalogueSection.setVisibility(View.VISIBLE);
						String url = getString(R.string.this_week_catalogue_url);
						thisWeekCatalogueUrl = url;
						enableSection(thisWeekCatalogueSection);
	
						// Use the regular logo as placeholder
						bindIcon(links.current.thumbnail,
								R.drawable.offer_this_week_selector, thisWeekIcon);
					} else {
						disableSection(thisWeekCatalogueSection);
					}
					if (links.nextweek != null) {
						nextWeekCatalogueSection.setVisibility(View.VISIBLE);
	
						String url = getString(R.string.next_week_catalogue_url);
						nextWeekCatalogueUrl = url;
						enableSection(nextWeekCatalogueSection);
	
						// Use the regular logo as placeholder
						bindIcon(links.nextweek.thumbnail,
								R.drawable.offer_this_week_selector, nextWeekIcon);
					} else {
						disableSection(nextWeekCatalogueSection);
					}
				}
			}

			@Override
			public void onLoaderReset(Loader<CatalogueLinks2VO> loader) {
			}
		});
		// Runs right after the restart is requested, so both sections stay disabled until the new
		// result arrives in onLoadFinished.
		disableSection(thisWeekCatalogueSection);
		disableSection(nextWeekCatalogueSection);
	}
	
	/**
	 * Keeps the offer sections in step with the background sync: the start broadcast locks them
	 * and the finish broadcast reloads both counts.
	 */
	private class SyncOffersBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("dk.coop.intent.SYNC_OFFERS_STARTED".equals(action)) {
				// During a manual refresh the pull header already shows progress, so the action
				// bar spinner is not shown as well.
				if (!mManualRefreshing)
					setSupportProgressBarIndeterminateVisibility(true);
				mOffersLocked = true;
				mCategoriesLocked = true;
				disableSection(mOfferListSection);
				disableSection(mCategoryListSection);
			}
			else if ("dk.coop.intent.SYNC_OFFERS_FINISHED".equals(action)) {
				LoaderManager loaderManager = getSupportLoaderManager();
				// Both loaders are restarted together so mRunningLoaders only returns to zero once
				// both counts are back. Loads still running are dropped, so the count restarts too.
				mRunningLoaders = 0;
				loaderManager.restartLoader(COUNT_SPECIAL_OFFERS_LOADER, null, OfferFrontKvicklyActivity.this);
				loaderManager.restartLoader(COUNT_REGULAR_OFFERS_LOADER, null, OfferFrontKvicklyActivity.this);
			}
			else {
				// The registered filter holds only the two sync actions, so this branch only logs
				// an action it does not handle.
				LogWrapper.w(LOG_TAG, "Receiver action is not supported: " + action);
			}
		}
	}
}
