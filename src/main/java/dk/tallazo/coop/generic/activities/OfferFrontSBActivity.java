/*
 * Front screen for offers. It shows a special-offer section, a category section and this-week and
 * next-week catalogue sections, and unlocks each one only when its data is present. On start it
 * restarts two database count loaders, one for special offers and one for regular offers, whose
 * results enable a section when its count is above zero. A separate loader fetches catalogue
 * links, and its result enables the catalogue sections and binds their thumbnails. mRunningLoaders
 * counts pending count loads so that the pull-to-refresh header and the title-bar spinner stop
 * only after both finish. Sync-started and sync-finished broadcasts relock the sections and rerun
 * the counts, and dirty-state events refresh the two unread badges.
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
import dk.tallazo.coop.generic.data.loader.CatalogueUrlSBLoader;
import dk.tallazo.coop.generic.data.loader.CountOffersDbLoader;
import dk.tallazo.coop.generic.gcm.NotificationUtil;
import dk.tallazo.coop.generic.ui.fragment.NotificationManagementDialogFragment;
import dk.tallazo.coop.generic.ui.generic.BaseActivity;
import dk.tallazo.coop.generic.ui.util.ViewUtil;

import java.util.Calendar;

public class OfferFrontSBActivity extends BaseActivity
	implements View.OnClickListener, LoaderManager.LoaderCallbacks<Long>, DirtyStateManager.LiveDirtyStateListener,
			   PullToRefreshBase.OnRefreshListener<ScrollView> {

	/**
	 * Subscriber tag used with the dirty-state manager; subscribe, isDirty and unsubscribe must
	 * all pass this same tag, or flags and subscriptions will not match.
	 */
	private static final String DIRTY_STATE_TAG = "offer_front";
	/**
	 * Count loader ids are shared by onCreateLoader and onLoadFinished, which switch on them; any
	 * other id reaching onCreateLoader throws.
	 */
	private static final int COUNT_SPECIAL_OFFERS_LOADER = 200;
	private static final int COUNT_REGULAR_OFFERS_LOADER = 100;
	private static final String PROP_GUIDE_PULL_SHOWN = "guide_pull_to_refresh_shown";
	/**
	 * Kept distinct from the two count ids so the catalogue loader and its own callbacks never
	 * replace a count loader in the same LoaderManager.
	 */
	private static final int WEB_BASED_CATALOGUE_LOADER = 300;
	private static final String ALERT_MANAGEMENT_DIALOG = "alert_management_dialog";
	static final String LOG_TAG = CatalogueUrlSBLoader.class.getSimpleName();

	private PullToRefreshScrollView mScrollView;

	private View mOfferListSection;

	private View thisWeekCatalogueSection;
	private TextView mCategoryListSection;
	private DirtyStateManager mDirtyStateManager;
	/**
	 * Number of count loads created but not yet finished: onCreateLoader raises it, onLoadFinished
	 * lowers it, and reaching zero ends the refresh UI.
	 */
	private int mRunningLoaders;
	/**
	 * True from a pull-to-refresh until pending count loads drop to zero. It decides whether to
	 * complete the pull header or hide the title-bar spinner, and it suppresses the spinner when a
	 * sync starts.
	 */
	private boolean mManualRefreshing;
	private BroadcastReceiver mSyncOffersReceiver;
	private LocalBroadcastManager mLocalBroadcastManager;

	/**
	 * True while the special-offer section must stay disabled; initProductSections reruns that
	 * count only while this is set.
	 */
	private boolean mOffersLocked;
	private boolean mCategoriesLocked;
	private BadgeView mOfferBadge;
	private BadgeView mCatalogueBadge;

	private ImageLoader mImageLoader;

	private View nextWeekCatalogueSection;

	ImageView thisWeekIcon;

	ImageView nextWeekIcon;

	/**
	 * Null until the catalogue loader reports a current catalogue; while null, clicks on the
	 * this-week section do nothing.
	 */
	private String thisWeekCatalogueUrl;

	private String nextWeekCatalogueUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticLogUtils.getInstance().trackScreen(getClass().getSimpleName());

		// Enable progress indicator in the top
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// Comes after requestWindowFeature because window features must be requested before the
		// content view is set.
		setContentView(R.layout.activity_offer_frontpage);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setCustomView(R.layout.view_logo);
		actionBar.setDisplayShowCustomEnabled(true);

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		mSyncOffersReceiver = new SyncOffersBroadcastReceiver();

		CoopApplication app = (CoopApplication) getApplication();
		// The manager comes from the application object; the two subscriptions below are paired
		// with unsubscribe calls in onDestroy.
		mDirtyStateManager = app.getDirtyStateManager();
		// 7: unread general alerts, 6: unread special offers
		mDirtyStateManager.subscribe(DirtyStateManager.EVENT_GENERAL_ALERT, DIRTY_STATE_TAG);
		mDirtyStateManager.subscribe(DirtyStateManager.EVENT_SPECIAL_ALERT, DIRTY_STATE_TAG);

		mImageLoader = (ImageLoader) app.getSystemService("com.google.android.imageloader");
		mScrollView =  (PullToRefreshScrollView) findViewById(R.id.scroll_view);
		mOfferListSection = findViewById(R.id.offer_list);
		thisWeekCatalogueSection = findViewById(R.id.pdf_catalogue);
		mCategoryListSection = (TextView) findViewById(R.id.category_list);

		nextWeekCatalogueSection = findViewById(R.id.next_week_offers);

		// Must run after mScrollView is looked up, because it configures that view's header and
		// listener.
		setupPullHeader();

		thisWeekIcon = (ImageView) findViewById(R.id.pdf_catalogue_icon);
		nextWeekIcon = (ImageView) findViewById(R.id.next_week_offer_icon);
		ImageView offerIcon = (ImageView) findViewById(R.id.special_offer_icon);
		Context context = getApplicationContext();
		int unreadOffers = NotificationUtil.getUnreadSpecialOffers(context);
		// The badge is built with the current unread count but stays hidden unless the user is
		// signed in and the count is positive; onDirty updates the text later.
		mOfferBadge = ViewUtil.buildBadge(String.valueOf(unreadOffers), context, offerIcon);
		if (CoopAuthUtils.isAuthenticated() && unreadOffers > 0) {
			mOfferBadge.show();
		}

		mCatalogueBadge = ViewUtil.buildBadge(R.string.catalogue_badge, context, thisWeekIcon);
		if (NotificationUtil.hasUnreadGeneralAlerts(context)) {
			mCatalogueBadge.show();
		}

		TextView offerListText = (TextView) findViewById(R.id.offer_list_text);
		TextView pdfCatText = (TextView) findViewById(R.id.pdf_catalogue_text);
		TextView nextWeekOfferText = (TextView) findViewById(R.id.next_week_offer_text);

		offerListText.setTypeface(FontManager.MAIN_BOLD.getTypeface());
		pdfCatText.setTypeface(FontManager.MAIN_BOLD.getTypeface());
		mCategoryListSection.setTypeface(FontManager.MAIN_BOLD.getTypeface());
		nextWeekOfferText.setTypeface(FontManager.MAIN_BOLD.getTypeface());

		mOfferListSection.setOnClickListener(this);
		thisWeekCatalogueSection.setOnClickListener(this);
		mCategoryListSection.setOnClickListener(this);
		nextWeekCatalogueSection.setOnClickListener(this);

		// Both sections start locked and disabled, and the offer section also hidden, until a
		// count loader reports offers.
		mOffersLocked = true;
		mCategoriesLocked = true;

		mOfferListSection.setVisibility(View.GONE);
		disableSection(mOfferListSection);
		disableSection(mCategoryListSection);
	 }

	private void setupPullHeader() {
		// Arguments (true, false) select the header loading layout only, not the footer.
		ILoadingLayout headerProxy = mScrollView.getLoadingLayoutProxy(true, false);
		headerProxy.setPullLabel(getString(R.string.offers_pull_label));
		headerProxy.setReleaseLabel(getString(R.string.offers_release_label));
		headerProxy.setRefreshingLabel(getString(R.string.offers_refreshing_label));
		// The last-updated label is set only when a sync time has been stored.
		String headerText = getFormattedLastUpdateDate();
		if (headerText != null) {
			headerProxy.setLastUpdatedLabel(headerText);
		}
		mScrollView.setOnRefreshListener(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// The demo pull runs once per install. The flag is committed before the post, so later
		// launches skip it even if this activity closes within the 500 ms delay.
		if (!prefs.getBoolean(PROP_GUIDE_PULL_SHOWN, false)) {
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
		// Mirrors the two subscriptions from onCreate with the same tag.
		mDirtyStateManager.unsubscribe(DirtyStateManager.EVENT_SPECIAL_ALERT, DIRTY_STATE_TAG);
		mDirtyStateManager.unsubscribe(DirtyStateManager.EVENT_GENERAL_ALERT, DIRTY_STATE_TAG);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
	    super.onStart();
	    // Reloads product counts and catalogue links on every start, so data changed while the
	    // screen was stopped is picked up.
	    initProductSections();
	    
	    initPDFSectionsUsingWebURL();
	    
	    // Flags raised while stopped are replayed here, because the live listeners are registered
	    // only below and are removed again in onStop.
	    if (mDirtyStateManager.isDirty(DirtyStateManager.EVENT_GENERAL_ALERT, DIRTY_STATE_TAG)) {
	    	onDirty(DirtyStateManager.EVENT_GENERAL_ALERT);
	    }
	    
	    if (mDirtyStateManager.isDirty(DirtyStateManager.EVENT_SPECIAL_ALERT, DIRTY_STATE_TAG)) {
	    	onDirty(DirtyStateManager.EVENT_SPECIAL_ALERT);
	    }
	    mDirtyStateManager.registerLiveListener(DirtyStateManager.EVENT_SPECIAL_ALERT, this);
	    mDirtyStateManager.registerLiveListener(DirtyStateManager.EVENT_GENERAL_ALERT, this);

	    // Sync broadcasts reach this screen only between onStart and onStop; after a missed
	    // finish, initProductSections on the next start rereads the app's synchronizing flag.
	    IntentFilter filter = new IntentFilter();
	    filter.addAction("dk.coop.intent.SYNC_OFFERS_STARTED");
	    filter.addAction("dk.coop.intent.SYNC_OFFERS_FINISHED");
	    mLocalBroadcastManager.registerReceiver(mSyncOffersReceiver, filter);
	}

	@Override
	protected void onStop() {
		mDirtyStateManager.unregisterLiveListener(DirtyStateManager.EVENT_SPECIAL_ALERT, this);
		mDirtyStateManager.unregisterLiveListener(DirtyStateManager.EVENT_GENERAL_ALERT, this);
		mLocalBroadcastManager.unregisterReceiver(mSyncOffersReceiver);
		super.onStop();
	}

	@Override
	public void onDirty(int typeId) {
		Context context = getApplicationContext();
		switch (typeId) {
		case DirtyStateManager.EVENT_SPECIAL_ALERT: // unread special offers
			int unreadOffers = NotificationUtil.getUnreadSpecialOffers(context);
			if (CoopAuthUtils.isAuthenticated() && unreadOffers > 0) {
				mOfferBadge.setText(String.valueOf(unreadOffers));
				mOfferBadge.show();
			} else {
				mOfferBadge.hide();
			}
			break;
		case DirtyStateManager.EVENT_GENERAL_ALERT: // unread general alerts
			if (NotificationUtil.hasUnreadGeneralAlerts(context)) {
				mCatalogueBadge.show();
			} else {
				mCatalogueBadge.hide();
			}
			break;
		
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// The reset extras pass whether each badge was showing at click time.
		int clickedId = v.getId();
		Context context = getApplicationContext();
		if (clickedId == R.id.offer_list) {
			Intent intent = new Intent(context, ProductListActivity.class);
			intent.putExtra("reset_offer_badge", mOfferBadge.isShown());
			intent.putExtra("offer_type", (Parcelable) OfferType.SPECIAL_OFFER);
			startActivity(intent);
		} else if (clickedId == R.id.pdf_catalogue) {
			// Catalogue sections ignore clicks until the catalogue loader has stored a URL for
			// them.
			if (thisWeekCatalogueUrl != null) {
				Intent intent = new Intent(context, CatalogueActivity.class);
				intent.putExtra("reset_catalogue_badge", mCatalogueBadge.isShown());
				intent.putExtra("catalogue_url", thisWeekCatalogueUrl);
				startActivity(intent);
			}
		} else if (clickedId == R.id.category_list) {
			Intent intent = new Intent(context, ProductCategoryListActivity.class);
			
			startActivity(intent);
		} else if (clickedId == R.id.next_week_offers) {
			if (nextWeekCatalogueUrl != null) {
				Intent intent = new Intent(context, CatalogueActivity.class);
				intent.putExtra("catalogue_url", getString(R.string.next_week_catalogue_url));
				startActivity(intent);
			}
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
		 // The app-wide synchronizing flag is set before the service starts, so
		 // initProductSections on a restart disables pulling and leaves locked sections alone.
		 CoopApplication app = CoopApplication.getInstance();
		 app.setOffersSynchronizing(true);
		 Intent intent = new Intent(app, SyncDataService.class);
		 intent.putExtra("sync_command", 20);
		 SyncDataService.runIntentInService(intent, app);
		 // A pull also reloads the catalogue links, which come from a different loader than the
		 // offer sync.
		 initPDFSectionsUsingWebURL();
		 // With this set, the sync-started broadcast skips the title-bar spinner, and the final
		 // count load completes the pull header instead of hiding the spinner.
		 mManualRefreshing = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.offer_front, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Defaults to true for the two items handled here; any other item is passed to the base
		// class.
		boolean consume = true;
		
		int id = item.getItemId();
		if (id == android.R.id.home) {
			NavUtils.navigateUpTo(this, new Intent(getApplicationContext(), FrontPageActivity.class));
		} else if (id == R.id.menu_alert_settings) {
			NotificationManagementDialogFragment dialog = new NotificationManagementDialogFragment();
			dialog.show(getSupportFragmentManager(), ALERT_MANAGEMENT_DIALOG);
		} else {
			consume = super.onOptionsItemSelected(item);
		}
		
		return consume;
	}

	@Override
	public Loader<Long> onCreateLoader(int id, Bundle args) {
		// Raised for every created load, including restarts; only onLoadFinished lowers it.
		mRunningLoaders++;
		CountOffersDbLoader loader = null;
		switch (id) {
		case COUNT_REGULAR_OFFERS_LOADER:
			loader = new CountOffersDbLoader(OfferType.REGULAR_OFFER, getApplicationContext());
			break;
		case COUNT_SPECIAL_OFFERS_LOADER:
			loader = new CountOffersDbLoader(OfferType.SPECIAL_OFFER, getApplicationContext());
			break;
		default:
			throw new IllegalStateException(String.format("Loader with id %d is not supported", id));
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Long> loader, Long numberOfOffers) {
		int loaderId = loader.getId();
		// A count of zero leaves the section locked and disabled; for example, zero special offers
		// keeps the offer list hidden.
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
			default:
				break;
			}
		}

		// Lowered whatever the count was, so every finished load counts toward ending the refresh.
		mRunningLoaders--;

		// For example, after a sync both counts restart: the first result takes the counter from 2
		// to 1, and the second takes it to 0 and ends the refresh.
		if (mRunningLoaders == 0) {
			if (mManualRefreshing) {
				mScrollView.onRefreshComplete();
				mManualRefreshing = false;
			} else {
				setSupportProgressBarIndeterminateVisibility(false);
				mScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}
			
			// The label is refreshed because the sync that just ended may have stored a newer
			// time.
			ILoadingLayout headerProxy = mScrollView.getLoadingLayoutProxy(true, false);
			String headerText = getFormattedLastUpdateDate();
			if (headerText != null) {
				headerProxy.setLastUpdatedLabel(headerText);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Long> loader) {
		// No need to do anything
	}

	private String getFormattedLastUpdateDate() {
		Context context = getApplicationContext();

		// Header
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Signed-in and anonymous users each have their own stored sync time, and the key is
		// picked by the current auth state.
		String property = CoopAuthUtils.isAuthenticated() ? "last_member_offers_sync_date" : "last_user_offers_sync_date";
		// The -1 default and the > 0 test return null when no time was stored, so callers keep the
		// existing label.
		long maxUpdateDate = prefs.getLong(property, -1);
		String headerText = null;
		if (maxUpdateDate > 0) {
			headerText = getString(R.string.last_update_date, DateFormat.format(getString(R.string.offers_pull_date_format), maxUpdateDate));
		}
		return headerText;
	}

	/**
	 * Recursively disables the view and every descendant, so no child stays clickable;
	 * enableSection below is the exact inverse.
	 */
	private void disableSection(View mainSection) {
		mainSection.setEnabled(false);
		if (mainSection instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) mainSection;
			int childCount = group.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View childAt = group.getChildAt(i);
				disableSection(childAt);
			}
		}
	}

	private void enableSection(View mainSection) {
		mainSection.setEnabled(true);
		if (mainSection instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) mainSection;
			int childCount = group.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View childAt = group.getChildAt(i);
				enableSection(childAt);
			}
		}
	}
	
	/**
	 * Binds a remote thumbnail, with defaultIcon standing in while the image loads and replacing
	 * it when loading fails.
	 */
	private void bindIcon(String iconUrl, final int defaultIcon, ImageView imageView) {
		ImageLoader.BindResult bindResult = mImageLoader.bind(imageView, iconUrl, new ImageLoader.Callback() {
			
			@Override
			public void onImageLoaded(ImageView view, String url) {
			}
			
			@Override
			public void onImageError(ImageView view, String url, Throwable error) {
				view.setImageResource(defaultIcon);
			}
		});
		
		// Covers results known at bind time; failures reported later are handled by onImageError.
		if (bindResult == ImageLoader.BindResult.LOADING || bindResult == ImageLoader.BindResult.ERROR) {
			imageView.setImageResource(defaultIcon);
		}
	}

	/**
	 * True only on Friday or Saturday, judged by the device's default calendar and time zone.
	 */
	private boolean canViewNextWeekOffers() {
		Calendar now = Calendar.getInstance();
		int dayOfWeek = now.get(Calendar.DAY_OF_WEEK);
		return dayOfWeek == Calendar.FRIDAY || dayOfWeek == Calendar.SATURDAY;
	}

	private void initProductSections() {
		LoaderManager lm = getSupportLoaderManager();
		// The app-wide flag survives this activity, so a sync started before a restart is still
		// seen here.
		boolean areOffersSynchronizing = ((CoopApplication) getApplication()).areOffersSynchronizing();
		
		// Pulling is off while a sync runs; onLoadFinished turns it back on once the counts end.
		if (areOffersSynchronizing) {
			mScrollView.setMode(PullToRefreshBase.Mode.DISABLED);
		}

		// Per section: locked and idle reruns the count, and unlocked and syncing shows the
		// spinner and disables the section. Locked and syncing waits for the finish broadcast, and
		// unlocked and idle keeps its current state.
		if (mOffersLocked && !areOffersSynchronizing) {
			lm.restartLoader(COUNT_SPECIAL_OFFERS_LOADER, null, this);
		} else if (!mOffersLocked && areOffersSynchronizing) {
			setSupportProgressBarIndeterminateVisibility(true);
			disableSection(mOfferListSection);
		}

		if (mCategoriesLocked && !areOffersSynchronizing) {
			lm.restartLoader(COUNT_REGULAR_OFFERS_LOADER, null, this);
		} else if (!mCategoriesLocked && areOffersSynchronizing) {
			setSupportProgressBarIndeterminateVisibility(true);
			disableSection(mCategoryListSection);
		}
	}

	private void initPDFSectionsUsingWebURL() {
		Log.i(LOG_TAG, "initProductSectionsUsingWebURL()");
		final LoaderManager lm = getSupportLoaderManager();
		// Anonymous callbacks own the catalogue loader, keeping its CatalogueLinks2VO result apart
		// from the Long counts handled by the activity.
		LoaderManager.LoaderCallbacks<CatalogueLinks2VO> catalogue2Callback = new LoaderManager.LoaderCallbacks<CatalogueLinks2VO>() {
			@Override
			public Loader<CatalogueLinks2VO> onCreateLoader(int id, Bundle args) {
				return new Catalogue2Loader(getApplicationContext());
			}

			@Override
			public void onLoaderReset(Loader<CatalogueLinks2VO> loader) {
			}
			
			@Override
			public void onLoadFinished(Loader<CatalogueLinks2VO> loader, CatalogueLinks2VO data) {
				Log.i(LOG_TAG, "onLoadFinished " + data);
				
				// A null result leaves both catalogue sections disabled.
				if (data == null) {
					disableSection(thisWeekCatalogueSection);
					disableSection(nextWeekCatalogueSection);
				} else {
					// Each catalogue is handled on its own, so one week can be enabled while the
					// other stays disabled.
					if (data.current != null) {
						thisWeekCatalogueSection.setVisibility(View.VISIBLE);
						thisWeekCatalogueUrl = getString(R.string.this_week_catalogue_url);
						enableSection(thisWeekCatalogueSection);
						bindIcon(data.current.thumbnail, R.drawable.offer_this_week_selector, thisWeekIcon);
					} else {
						disableSection(thisWeekCatalogueSection);
					}
					
					
					if (data.nextweek != null ) {
						nextWeekCatalogueSection.setVisibility(View.VISIBLE);
						nextWeekCatalogueUrl = getString(R.string.this_week_catalogue_url);
						enableSection(nextWeekCatalogueSection);
						bindIcon(data.nextweek.thumbnail, R.drawable.offer_this_week_selector, nextWeekIcon);
					} else {
						disableSection(nextWeekCatalogueSection);
					}
				}
			}
		};
		
		// Both sections are disabled as the load restarts, and the callback re-enables each one
		// whose catalogue arrives.
		lm.restartLoader(WEB_BASED_CATALOGUE_LOADER, null, catalogue2Callback);
		disableSection(thisWeekCatalogueSection);
		disableSection(nextWeekCatalogueSection);
	}

	/**
	 * Registered only between onStart and onStop; it relocks the sections when a sync starts and
	 * reruns the counts when it ends.
	 */
	private class SyncOffersBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("dk.coop.intent.SYNC_OFFERS_STARTED".equals(action)) {
				// No spinner for a manual refresh, because the pull header already shows progress.
				if (!mManualRefreshing) {
					setSupportProgressBarIndeterminateVisibility(true);
				}
				
				// Relocking means a restart before the finish broadcast keeps the sections
				// disabled, and the next count pass can unlock them again.
				mOffersLocked = true;
				mCategoriesLocked = true;
				
				disableSection(mOfferListSection);
				disableSection(mCategoryListSection);
			} else if ("dk.coop.intent.SYNC_OFFERS_FINISHED".equals(action)) {
				LoaderManager lm = getSupportLoaderManager();

				// Rerunning both counts unlocks the sections that have offers and, once both
				// finish, ends the refresh indicators. Loads still running are dropped, so the count
				// restarts too.
				mRunningLoaders = 0;
				lm.restartLoader(COUNT_SPECIAL_OFFERS_LOADER, null, OfferFrontSBActivity.this);
				lm.restartLoader(COUNT_REGULAR_OFFERS_LOADER, null, OfferFrontSBActivity.this);
			} else {
				LogWrapper.w(LOG_TAG, "Receiver action is not supported: " + action);
			}
		}
	}
}
