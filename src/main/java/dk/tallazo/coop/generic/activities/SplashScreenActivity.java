/*
 * Startup screen. It counts app launches in the default shared preferences, then runs a loader
 * that initializes the database and loads member info in the background. When the load finishes,
 * the member info is stored on the application, or special notifications are disabled if there is
 * none. It then starts the sync service, enables general notifications on the first launch and
 * opens the front page.
 */
package dk.tallazo.coop.generic.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.core.SyncDataService;
import dk.tallazo.coop.generic.core.async.BaseAsyncTaskLoader;
import dk.tallazo.coop.generic.core.oauth.CoopAuthUtils;
import dk.tallazo.coop.generic.data.MemberInfo;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.gcm.NotificationUtil;
import dk.tallazo.coop.generic.ui.generic.BaseActivity;

import java.io.IOException;

public class SplashScreenActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<MemberInfo> {

    /**
     * Logcat filter
     */
    static final String LOG_TAG = SplashScreenActivity.class.getSimpleName();
    public static final String PROP_APP_LAUNCH_COUNT = "app_launch_count";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tracking
        AnalyticLogUtils.getInstance().trackScreen(this.getClass().getSimpleName());

        // Reads the stored count, then increments it and commits the new value; the very first
        // launch stores 1.
        launchCount = PreferenceManager.getDefaultSharedPreferences(SplashScreenActivity.this).getInt(PROP_APP_LAUNCH_COUNT, 0);
        PreferenceManager.getDefaultSharedPreferences(SplashScreenActivity.this).edit().putInt(PROP_APP_LAUNCH_COUNT, ++launchCount).commit();
        getSupportLoaderManager().initLoader(INIT_APP_LOADER, null, this);
    }

    private static final int INIT_APP_LOADER = 10;
    int launchCount;

    @Override
    public Loader<MemberInfo> onCreateLoader(int i, Bundle bundle) {
        return new InitAppLoader(getApplicationContext());
    }

    @Override
    public void onLoadFinished(Loader<MemberInfo> loader, MemberInfo data) {
        Context context = getApplicationContext();
        // Null when loading member info threw IOException or returned nothing.
        if (data != null) {
            ((CoopApplication) getApplication()).setMemberInfo(data);
        } else {
            NotificationUtil.disableSpecialNotifications(context);
        }
        Intent syncIntent = new Intent(context, SyncDataService.class);
        syncIntent.putExtra("sync_command", 10);
        SyncDataService.runIntentInService(syncIntent, context);

        // launchCount is 1 only on the first launch, so general notifications are switched on once
        // and later launches leave the setting alone.
        if (launchCount <= 1) NotificationUtil.enableGeneralNotifications(context);

        Intent next = new Intent(context, FrontPageActivity.class);
        startActivity(next);
    }

    @Override
    public void onLoaderReset(Loader<MemberInfo> loader) {
        // no-op
    }

    private static class InitAppLoader extends BaseAsyncTaskLoader<MemberInfo> {

        public InitAppLoader(Context context) {
            super(context);
        }

        @Override
        public MemberInfo loadInBackground() {
            DatabaseHelper databaseHelper = CoopApplication.getInstance().getDatabaseHelper();
            databaseHelper.initDatabase();
            MemberInfo memberInfo = null;
            try {
                memberInfo = CoopAuthUtils.loadMemberInfo(getContext());
            } catch (IOException e) {
                LogWrapper.e(LOG_TAG, "Unable to obtain logged in user's member info", e);
            }
            return memberInfo;
        }
    }

}
