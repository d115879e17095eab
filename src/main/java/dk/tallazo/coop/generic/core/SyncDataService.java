/*
 * Runs offer and recipe synchronization on the IntentService worker thread, one intent at a time.
 * Callers start it through runIntentInService, which acquires a shared partial wake lock;
 * onHandleIntent releases that lock in its finally block. The command extra picks offers, recipes
 * or both, and an optional SystemNotification extra makes a forced offer sync post that
 * notification once it succeeds. Each sync skips work while its stored timestamp is within the
 * cache TTL unless forced, broadcasts started and finished intents, and hands the server response
 * to a parser callback that writes rows to the local database and then deletes rows the response
 * no longer lists.
 */
package dk.tallazo.coop.generic.core;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.oauth.CoopAuthUtils;
import dk.tallazo.coop.generic.core.remote.ServerCommunicator;
import dk.tallazo.coop.generic.core.remote.request.GetRequestBuilder;
import dk.tallazo.coop.generic.core.remote.request.OAuthPostRequestBuilder;
import dk.tallazo.coop.generic.core.remote.request.PostRequestBuilder;
import dk.tallazo.coop.generic.core.remote.request.RequestBuilder;
import dk.tallazo.coop.generic.data.Product;
import dk.tallazo.coop.generic.data.json.Md5Handler;
import dk.tallazo.coop.generic.data.json.OfferHandler;
import dk.tallazo.coop.generic.data.json.RecipeDetailsHandler;
import dk.tallazo.coop.generic.data.json.api.ParserCallback;
import dk.tallazo.coop.generic.data.recipe.Recipe;
import dk.tallazo.coop.generic.data.recipe.RecipeMd5Item;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.db.dao.ProductDao;
import dk.tallazo.coop.generic.db.dao.RecipeDao;
import dk.tallazo.coop.generic.gcm.NotificationUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SyncDataService extends IntentService {
	public static final String EXTRA_SYNC_COMMAND = "sync_command";
	public static final String EXTRA_NOTIFICATION = "notification";

	/**
	 * Default for getIntExtra, so a missing command is logged separately from an unknown one.
	 */
	private static final int COMMAND_NOT_PROVIDED = -1;
	public static final int COMMAND_SYNC_ALL = 10;
	public static final int COMMAND_SYNC_OFFERS = 20;
	public static final int COMMAND_SYNC_RECIPES = 30;

	public static final String ACTION_SYNC_OFFERS_STARTED = "dk.coop.intent.SYNC_OFFERS_STARTED";
	public static final String ACTION_SYNC_OFFERS_FINISHED = "dk.coop.intent.SYNC_OFFERS_FINISHED";
	public static final String ACTION_SYNC_RECEIPES_STARTED = "dk.coop.intent.SYNC_RECEIPES_STARTED";
	public static final String ACTION_SYNC_RECEIPES_FINISHED = "dk.coop.intent.SYNC_RECEIPES_FINISHED";
	
	public static final String PROP_LAST_RECIPE_SYNC = "last_recipe_sync_date";
	public static final String PROP_LAST_USER_OFFERS_SYNC = "last_user_offers_sync_date";
	public static final String PROP_LAST_MEMBER_OFFERS_SYNC = "last_member_offers_sync_date";

	/**
	 * Milliseconds compared in isUpToDate: 6*60*60*1000 = 21,600,000 and 24*60*60*1000 =
	 * 86,400,000, both small enough to compute in int before widening to long.
	 */
	private static final long OFFER_CACHE_TTL = 6 * 60 * 60 * 1000; // 6h
	private static final long RECIPE_CACHE_TTL = 24 * 60 * 60 * 1000; // 24h
	
	private static final String PARAM_APP_ID = "kaedeid";
	
	private static final String WAKELOCK_KEY = "SYNC_SERVICE";
	private static final String WORKER_NAME = "SyncDataService";
	
	static final String LOG_TAG = SyncDataService.class.getSimpleName();
	
	/**
	 * The class object is the monitor guarding lazy creation and release of the shared wake lock.
	 */
	private static final Object LOCK = SyncDataService.class;
	/**
	 * Shared by every instance. A WakeLock is reference-counted by default, so each acquire in
	 * runIntentInService needs the matching release in onHandleIntent's finally block.
	 */
	private static PowerManager.WakeLock sWakeLock;
	/**
	 * Incremented in each constructor call to name the worker thread, e.g. "SyncDataService-1",
	 * then "SyncDataService-2".
	 */
	private static int sCounter = 0;

	private LocalBroadcastManager mLocalBroadcastManager;
	
	public SyncDataService() {
		super(WORKER_NAME + "-" + ++sCounter);
	}
	
	/**
	 * The lock is acquired before startService so the device stays awake until the intent is
	 * handled. The intent's target is overwritten with this class.
	 */
	public static void runIntentInService(Intent intent, Context context) {
		synchronized(LOCK) {
			if (sWakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
			}
		}
		LogWrapper.i(LOG_TAG, "Acquiring wakelock in sync data service");
		sWakeLock.acquire();
		intent.setClassName(context, SyncDataService.class.getName());
		context.startService(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started and finished broadcasts go through LocalBroadcastManager, so only receivers in
		// this app's process get them.
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
	}
	
	@Override
	public void onDestroy() {
		FlurryAgent.onEndSession(this);
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			int command = intent.getIntExtra(EXTRA_SYNC_COMMAND, COMMAND_NOT_PROVIDED);
			Context context = getApplicationContext();
			switch (command) {
				case COMMAND_SYNC_ALL:
					// Not forced, so each part runs only if its own cache has expired; offers
					// always run before recipes.
					syncOffers(false, context);
					syncRecipes(false, context);
					break;
				case COMMAND_SYNC_OFFERS:
					// Without a notification the offer sync is still forced, just with nothing
					// posted afterwards.
					SystemNotification notification = intent.getParcelableExtra(EXTRA_NOTIFICATION);
					if (notification != null) {
						syncOffersAndNotify(notification, context);
					} else {
						syncOffers(true, context);
					}
					break;
				case COMMAND_SYNC_RECIPES:
					syncRecipes(true, context);
					break;
				case COMMAND_NOT_PROVIDED:
					LogWrapper.e(LOG_TAG, "EXTRA_SYNC_COMMAND is not provided.");
					break;
				default:
					LogWrapper.e(LOG_TAG, "Sync command is not supported. Command id = " + command);
					break;
			}
		} finally {
			// Runs even when a sync throws, keeping the release paired with the acquire in
			// runIntentInService.
			synchronized (LOCK) {
				if (sWakeLock != null) {
					LogWrapper.i(LOG_TAG, "Releasing wakelock in sync data service");
					sWakeLock.release();
				} else {
					// Should never happen
					LogWrapper.e(LOG_TAG, "Wakelock reference is null");
				}
			}
		}
	}
	
	/**
	 * When no member session is active but credentials are stored, loads member info into the
	 * application first; a load failure is only logged and the sync still runs. The badge is set
	 * only when positive, and the notification is posted only if the forced sync returns true.
	 */
	private boolean syncOffersAndNotify(SystemNotification notification, Context context) {
		if (!CoopAuthUtils.isAuthenticated() && CoopAuthUtils.hasCredentials(context)) {
			try {
				CoopApplication.getInstance().setMemberInfo(CoopAuthUtils.loadMemberInfo(context));
			} catch (IOException e) {
				LogWrapper.e(LOG_TAG, "Unable to load member data. Offers will be synchronized only for guest user.", e);
			}
		}
		
		boolean succeeded = syncOffers(true, context);
		if (succeeded) {
			int badge = notification.getBadge();
			if (badge > 0) {
				NotificationUtil.setUnreadSpecialOffers(badge, context);
			}
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(notification.getNotificationId(), notification.getNotification());
		}
		return succeeded;
	}
	
	/**
	 * Members and guests keep separate timestamps, so a recent guest sync does not suppress a
	 * member sync or the reverse. A missing timestamp reads as 0, so the first call is never up to
	 * date. Returns true only when doRemoteCall finishes without an IOException; false when
	 * skipped or failed.
	 */
	private boolean syncOffers(boolean force, Context context) {
		boolean syncSucceeded = false;
		
		boolean isAuthenticated = CoopAuthUtils.isAuthenticated();
		String lastSyncProp;
		if (isAuthenticated) {
			lastSyncProp = PROP_LAST_MEMBER_OFFERS_SYNC;
		} else {
			lastSyncProp = PROP_LAST_USER_OFFERS_SYNC;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long lastSync = prefs.getLong(lastSyncProp, 0);
		
		// Example: last sync 7 hours ago gives 25,200,000 ms elapsed, which is not below
		// 21,600,000, so the sync runs.
		if (force || !isUpToDate(OFFER_CACHE_TTL, lastSync)) {
			CoopApplication app = CoopApplication.getInstance();
			DirtyStateManager dirtyStateManager = app.getDirtyStateManager();
			try {
				mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_SYNC_OFFERS_STARTED));
				app.setOffersSynchronizing(true);
	
				String url = getString(R.string.offer_list_url);
				
				RequestBuilder request;
				if (isAuthenticated) {
					// Members get an OAuth-signed POST, guests a plain POST; both carry the app id
					// parameter.
					request = new OAuthPostRequestBuilder(url, context);
				} else {
					request = new PostRequestBuilder(url);
				}
				request.addParameter(PARAM_APP_ID, getString(R.string.app_id));
				
				OfferHandler offerHandler = new OfferHandler(new OfferCallback());
				ServerCommunicator.doRemoteCall(request.getHttpRequest(), offerHandler);
				// Timestamp and EVENT_OFFERS are recorded only after the response was fully
				// handled; on IOException EVENT_OFFERS_UPDATE_FAILED is touched instead and no
				// timestamp is stored.
				prefs.edit().putLong(lastSyncProp, System.currentTimeMillis()).commit();
				dirtyStateManager.touch(DirtyStateManager.EVENT_OFFERS, WORKER_NAME);
				syncSucceeded = true;
			} catch (IOException e) {
				LogWrapper.e(LOG_TAG, "Unable to retrieve offer data or can't process it.", e);
				dirtyStateManager.touch(DirtyStateManager.EVENT_OFFERS_UPDATE_FAILED, WORKER_NAME);
			} finally {
				// In finally so the finished broadcast and the flag reset happen even after a
				// failure.
				mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_SYNC_OFFERS_FINISHED));
				app.setOffersSynchronizing(false);
			}
		}
		return syncSucceeded;
	}

	/**
	 * Fetches the list of recipe ids with MD5 hashes; Md5ListCallback then downloads details for
	 * each changed recipe. Unlike offers, a failure only logs and touches no failure event.
	 */
	private boolean syncRecipes(boolean force, Context context) {
		boolean syncSucceeded = false;
		
		// The DAGLI_BRUGSEN app type never syncs recipes: returns false without broadcasting or
		// touching the timestamp.
		if (AppType.DAGLI_BRUGSEN == AppType.toEnum(context.getString(R.string.app_id))) {
			return syncSucceeded;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long lastSync = prefs.getLong(PROP_LAST_RECIPE_SYNC, 0);
		
		if (force || !isUpToDate(RECIPE_CACHE_TTL, lastSync)) {
			CoopApplication app = CoopApplication.getInstance();
			try {
				mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_SYNC_RECEIPES_STARTED));
				app.setRecipesSynchronizing(true);
	
				Md5Handler handler = new Md5Handler(new Md5ListCallback(context));
				String url = context.getString(R.string.recipe_md5_list_url,
						Util.generateDeviceId(context).toString(),
						context.getPackageName(),
						context.getString(R.string.coop_api_version),
						context.getString(R.string.app_id));
				RequestBuilder requestBuilder = new GetRequestBuilder(url);
				ServerCommunicator.doRemoteCall(requestBuilder.getHttpRequest(), handler);
				prefs.edit().putLong(PROP_LAST_RECIPE_SYNC, System.currentTimeMillis()).commit();
				app.getDirtyStateManager().touch(DirtyStateManager.EVENT_RECIPES, WORKER_NAME);
				syncSucceeded = true;
			} catch (IOException e) {
				LogWrapper.e(LOG_TAG, "Unable to load recipe diff", e);
			} finally {
				app.setRecipesSynchronizing(false);
				mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_SYNC_RECEIPES_FINISHED));
			}
		}
		return syncSucceeded;
	}
	
	/**
	 * True while elapsed time is strictly below ttl. A lastSync later than now gives a negative
	 * difference, which also counts as up to date.
	 */
	private boolean isUpToDate(long ttl, long lastSync) {
		long currentTime = System.currentTimeMillis();
		return currentTime - lastSync < ttl;
	}

	/**
	 * Parses the MD5 list: onStart must run first to create the id list and DAO; onChildObject
	 * records each id and fetches details only when needed; onFinish deletes local recipes whose
	 * external id was not listed.
	 */
	private static class Md5ListCallback implements ParserCallback<RecipeMd5Item> {
		private List<Long> mRecipeIdList;
		
		private RecipeCallback mRecipeDetailsCallback;
		private RecipeDao mRecipeDao;
		private final Context mContext;

		public Md5ListCallback(Context context) {
			mContext = context;
		}

		@Override
		public void onStart() throws IOException {
			mRecipeIdList = new ArrayList<Long>();
			
			DatabaseHelper dbHelper = CoopApplication.getInstance().getDatabaseHelper();
			try {
				mRecipeDao = dbHelper.getDao(Recipe.class);
				mRecipeDetailsCallback = new RecipeCallback(mRecipeDao);
			} catch (SQLException e) {
				LogWrapper.e(LOG_TAG, "Unable to obtain RecipeDao instance.", e);
				// Rethrown as IOException so the failure surfaces through the same path as network
				// errors.
				throw new IOException("Unable to obtain RecipeDao instance.");
			}
		}

		@Override
		public void onChildObject(RecipeMd5Item md5Item) {
			long recipeExternalId = md5Item.getId();
			// Recorded before the lookup, so a recipe whose detail download fails is still kept by
			// onFinish.
			mRecipeIdList.add(recipeExternalId);
			
			try {
				Recipe recipe = mRecipeDao.queryByExternalId(recipeExternalId);
				// Details are fetched when the recipe is missing locally or its stored MD5
				// differs; an equal MD5 means no request.
				if (recipe == null || !md5Item.getMd5().equals(recipe.getMd5())) {
					RecipeDetailsHandler responseHandler = new RecipeDetailsHandler(mRecipeDetailsCallback);
					String url = mContext.getString(R.string.recipe_details_url,
							Util.generateDeviceId(mContext).toString(), mContext.getPackageName(),
							mContext.getString(R.string.coop_api_version),
							mContext.getString(R.string.app_id),
							recipeExternalId);
					
					RequestBuilder builder = new GetRequestBuilder(url);
					ServerCommunicator.doRemoteCall(builder.getHttpRequest(), responseHandler);
				}
			} catch (IOException e) {
				LogWrapper.e(LOG_TAG, "Unable to load recipe details.", e);
			} catch (SQLException e) {
				LogWrapper.e(LOG_TAG, "Unable to search for recipe details.", e);
			}
		}

		@Override
		public void onFinish() {
			try {
				QueryBuilder<Recipe, Long> cleanupQueryBuilder = mRecipeDao.queryBuilder();
				// Only _ID is selected, so column 0 of each raw row is the local primary key
				// passed to deleteCascade.
				cleanupQueryBuilder.selectColumns("_ID")
					.where()
					.notIn("EXTERNAL_ID", mRecipeIdList);
				String rawCleanupQuery = cleanupQueryBuilder.prepareStatementString();
				GenericRawResults<String[]> rawCleanupResultSet = mRecipeDao.queryRaw(rawCleanupQuery);
				try {
					List<Long> recipesToRemove = new ArrayList<Long>();
					for (String[] ss : rawCleanupResultSet) {
						recipesToRemove.add(Long.valueOf(ss[0]));
					}
					mRecipeDao.deleteCascade(recipesToRemove);
				} finally {
					// Closed in finally so the raw result set is released even if parsing an id or
					// deleting throws.
					rawCleanupResultSet.close();
				}
			} catch (SQLException e) {
				LogWrapper.e(LOG_TAG, "Unable delete obsolete recipe data from local database.", e);
			}
		}
	}
	
	/**
	 * Saves each recipe from a details response through deepCreateOrUpdate; SQL errors are logged
	 * and swallowed, unlike OfferCallback.
	 */
	private static class RecipeCallback implements ParserCallback<Recipe> {
		private final RecipeDao mRecipeDao;
		
		public RecipeCallback(RecipeDao dao) {
			mRecipeDao = dao;
		}
		
		@Override
		public void onStart() {
		}

		@Override
		public void onChildObject(Recipe recipe) {
			try {
				mRecipeDao.deepCreateOrUpdate(recipe);
			} catch (SQLException e) {
				LogWrapper.e(LOG_TAG, "Unable to persist recipe data.", e);
			}
		}

		@Override
		public void onFinish() {
		}
	}
	
	private static class OfferCallback implements ParserCallback<Product> {
		/**
		 * Read once when the callback is created, fixing member or guest handling for the whole
		 * parse.
		 */
		private final boolean mIsAuthenticated = CoopAuthUtils.isAuthenticated();
		
		private ProductDao mProductDao;
		private List<Long> mOfferIdList; 
				
		public OfferCallback() {
		}

		@Override
		public void onStart() throws IOException {
			mOfferIdList = new ArrayList<Long>();

			try {
				DatabaseHelper dbHelper = CoopApplication.getInstance().getDatabaseHelper();
				mProductDao = dbHelper.getDao(Product.class);
			} catch (SQLException e) {
				LogWrapper.e(LOG_TAG, "Unable to obtain ProductDao instance.", e);
				throw new IOException("Unable to obtain ProductDao instance.");
			}
		}

		@Override
		public void onChildObject(Product product) throws IOException {
			try {
				if (mIsAuthenticated) {
					// The DAO method chosen decides whether the product is stored as a member or a
					// guest offer.
					mProductDao.deepCreateOrUpdateAsMember(product);
				} else {
					mProductDao.deepCreateOrUpdateAsUser(product);
            	}
			} catch (SQLException e) {
				LogWrapper.e(LOG_TAG, "Unable to persist product data", e);
				// Rethrown as IOException instead of being swallowed.
				throw new IOException("Unable to persist product data");
			}
			
			// Added only after a successful save.
			mOfferIdList.add(product.getId());
		}

		@Override
		public void onFinish() throws IOException {
			try {
				QueryBuilder<Product, Long> qb = mProductDao.queryBuilder()
					.selectColumns("_ID", "IS_MEMBER_PRODUCT", "IS_USER_PRODUCT", "TITLE");
				Where<Product, Long> where = qb.where();
				Where<Product, Long> irrelevantOffers = where
					.notIn("_ID", mOfferIdList)
					.and()
					.ne(mIsAuthenticated ? "IS_MEMBER_PRODUCT" : "IS_USER_PRODUCT", 0);
				Where<Product, Long> nooneOffers = where
					.eq("IS_MEMBER_PRODUCT", 0)
					.and()
					.eq("IS_USER_PRODUCT", 0);
				where.or(irrelevantOffers, nooneOffers);
				
				String rawQuery = qb.prepareStatementString();
				GenericRawResults<String[]> rawResultSet = mProductDao.queryRaw(rawQuery);
				// Ids are collected and the result set closed before the delete runs.
				List<Long> deleteIds = new ArrayList<Long>();
				try {
					for (String[] ss : rawResultSet) {
						deleteIds.add(Long.valueOf(ss[0]));
					}
				} finally {
					rawResultSet.close();
				}
				mProductDao.deleteCascade(deleteIds);
			} catch (SQLException e) {
				LogWrapper.e(LOG_TAG, "Unable to remove products that are not in offer list.", e);
				throw new IOException("Unable to remove products that are not in offer list.");
			}
		}
	}
}
