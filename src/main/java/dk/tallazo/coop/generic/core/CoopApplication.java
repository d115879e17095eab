/*
 * Application subclass that stores itself as a static instance when constructed. In onCreate it
 * builds the shared price format, the dirty-state manager, the task manager, the logger, the
 * Flurry agent and the Google Analytics appender. Other code reaches these through getInstance and
 * the accessors, while the database helper and image loader are created lazily on first request.
 * It also intercepts two framework lookups: preferences named SECURED_PREFERENCES come back
 * wrapped in SecuredSharedPreferences, and a custom service name returns the image loader.
 */
package dk.tallazo.coop.generic.core;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.flurry.android.FlurryAgent;
import com.google.android.imageloader.ImageLoader;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.activities.OfferFrontKvicklyActivity;
import dk.tallazo.coop.generic.activities.OfferFrontSBActivity;
import dk.tallazo.coop.generic.core.async.TaskManager;
import dk.tallazo.coop.generic.data.MemberInfo;
import dk.tallazo.coop.generic.db.DatabaseHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public class CoopApplication extends Application {
    private static final String COOP_NUMBER_FORMAT = "#,##0.00;-#,##0.00";

    private static final String APPLICATION = "application";
    static final String LOG_TAG = CoopApplication.class.getSimpleName();
    private static final int IMAGE_TASK_LIMIT = 1;

    public static final String SECURED_PREFERENCES = "secured_preferences";

    private static CoopApplication sInstance;

    private DatabaseHelper mDatabaseHelper;
    private DirtyStateManager mDirtyStateManager;
    private TaskManager mTaskManager;
    private volatile MemberInfo mMemberInfo;
    private NumberFormat mCoopNumberFormat;
    private ImageLoader mImageLoader;
    private volatile boolean mOffersSynchronizing;
    private volatile boolean mRecipesSynchronizing;

    public CoopApplication() {
        // Set in the constructor, so getInstance works before onCreate, but the fields built in
        // onCreate are still null until then.
        sInstance = this;
    }

    /**
     * Gets the singleton instance of the object.
     * 
     * @return The application object.
     */
    public static CoopApplication getInstance() {
        return sInstance;
    }

    /**
     * Gets the coop application context.
     * 
     * @return The coop application context or null if none.
     */
    public static Context getContext() {
        return sInstance != null ? sInstance.getApplicationContext() : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mCoopNumberFormat = createNumberFormat();
        mDirtyStateManager = new DirtyStateManager();
        mTaskManager = new TaskManager();
        LogWrapper.initLogger(this.getApplicationContext());
        String flurryKey = getString(R.string.flurry_key);
        new FlurryAgent.Builder().withLogEnabled(false).build(this, flurryKey);
        // Only the Google Analytics appender is registered here, so AnalyticLogUtils calls do not
        // reach the Flurry appender; Flurry itself is started on the line above.
        AnalyticLogUtils.getInstance().registerAppender(this, new AnalyticLogUtils.GAAppender());
    }

    @Override
    public void onTerminate() {
        // Releases the OpenHelperManager reference only if getDatabaseHelper was ever called,
        // keeping getHelper and releaseHelper paired.
        if (mDatabaseHelper != null) {
            OpenHelperManager.releaseHelper();
        }
        super.onTerminate();
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        SharedPreferences prefs = super.getSharedPreferences(name, mode);
        // Only the exact SECURED_PREFERENCES name is wrapped, and each call builds a new wrapper
        // around the framework's preferences object.
        if (SECURED_PREFERENCES.equals(name)) {
            prefs = new SecuredSharedPreferences(this, prefs);
        }
        return prefs;
    }

    @Override
    public Object getSystemService(String name) {
        // Lets callers fetch the shared image loader through Context.getSystemService with this
        // name; every other name goes to the framework.
        if ("com.google.android.imageloader".equals(name)) {
            return getImageLoader();
        } else {
            return super.getSystemService(name);
        }
    }

    /**
     * Gets the database helper.
     * 
     * @return The database helper.
     */
    public DatabaseHelper getDatabaseHelper() {
        // Created on the first call and reused afterwards, which is also the condition onTerminate
        // checks before releasing it.
        if (mDatabaseHelper == null) {
            mDatabaseHelper = OpenHelperManager.getHelper(this.getApplicationContext(), DatabaseHelper.class);
        }
        return mDatabaseHelper;
    }

    /**
     * Gets the task manager.
     * 
     * @return The task manager.
     */
    public TaskManager getTaskManager() {
        return mTaskManager;
    }

    public DirtyStateManager getDirtyStateManager() {
        return mDirtyStateManager;
    }

    public MemberInfo getMemberInfo() {
        return mMemberInfo;
    }

    public void setMemberInfo(MemberInfo memberInfo) {
        this.mMemberInfo = memberInfo;
        // Every call, including one with null, touches EVENT_SESSION with origin "application".
        // Session subscribers with any other name then see the event as dirty.
        mDirtyStateManager.touch(DirtyStateManager.EVENT_SESSION, APPLICATION);
    }

    /**
     * Retrieves the number format used to display coop prices.
     * 
     * @return The number format.
     */
    public NumberFormat getNumberFormat() {
        return mCoopNumberFormat;
    }

    public boolean areOffersSynchronizing() {
        return mOffersSynchronizing;
    }

    public void setOffersSynchronizing(boolean offersSynchronizing) {
        this.mOffersSynchronizing = offersSynchronizing;
    }

    public boolean areRecipesSynchronizing() {
        return mRecipesSynchronizing;
    }

    void setRecipesSynchronizing(boolean recipesSynchronizing) {
        this.mRecipesSynchronizing = recipesSynchronizing;
    }

    private NumberFormat createNumberFormat() {
        // format prices
        // Danish decimal pattern format
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(',');
        symbols.setGroupingSeparator('.');
        // The pattern allows at most two fraction digits, and the minimum is lowered to zero
        // below. Because grouping is disabled, 12.5 prints as "12,5", 12 as "12", and 1234.567 as
        // "1234,57".
        DecimalFormat format = new DecimalFormat(COOP_NUMBER_FORMAT, symbols);
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(0);
        return format;
    }

    private ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            int memoryClass = am.getMemoryClass();
            // Integer math divides first: a memory class of 64 gives 64 / 8 = 8, so 8 MiB (8388608
            // bytes) of bitmap cache, while a class below 8 gives zero.
            int bitmapCacheSize = memoryClass / 8 * 1024 * 1024;
            mImageLoader = new ImageLoader(IMAGE_TASK_LIMIT, null, null, null, bitmapCacheSize, null);
        }
        return mImageLoader;
    }

    public Class getOfferFrontActivity() {
        // Reads app_id on each call. SUPER_BRUGSEN selects the SB activity, any other supported
        // id, including DAGLI_BRUGSEN, gets the Kvickly activity, and an unsupported id throws
        // from toEnum.
        return AppType.SUPER_BRUGSEN == AppType.toEnum(getString(R.string.app_id)) ? OfferFrontSBActivity.class : OfferFrontKvicklyActivity.class;
    }
}
