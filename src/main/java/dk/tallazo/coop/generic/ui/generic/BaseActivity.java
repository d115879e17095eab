package dk.tallazo.coop.generic.ui.generic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.core.async.OverlayedTask;
import dk.tallazo.coop.generic.core.async.TaskManager;
import dk.tallazo.coop.generic.core.oauth.CoopAuthUtils;
import dk.tallazo.coop.generic.data.MemberInfo;
import dk.tallazo.coop.generic.gcm.NotificationUtil;

import java.io.IOException;

/**
 * Generisk aktivitet.
 *
 */
public abstract class BaseActivity extends SherlockFragmentActivity {

    /** Minimum distance between location updates. */
    public static final int MIN_LOCATION_DISTANCE = 500;

    /** Minimum time between location updates, in milliseconds. */
    public static final int MIN_LOCATION_TIME = 30 * 60 * 1000; // 30 minutes

    protected boolean upToHome;

    /**
     * Boolean intent extra. When true, the action bar shows the home icon.
     */
    public static final String EXTRA_UP_TO_HOME = "up_to_home";

    private static final String KEY_MEMBER_INFO = "member_info";

    private TaskManager mTaskManager;

    protected Handler uiHandler;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHandler = new Handler(Looper.getMainLooper());
        // The task manager belongs to the application, so it outlives this activity instance.
        mTaskManager = ((CoopApplication) getApplication()).getTaskManager();


        // It can happen that the session is dropped from memory (foreced exit),
        // but that the user still has sufficient credentials. Therefore we can
        // just reload the member info from storage.
        if (savedInstanceState != null && !CoopAuthUtils.isAuthenticated() && CoopAuthUtils.hasCredentials(getApplicationContext())) {
            // Only on a recreated activity (savedInstanceState non-null) whose in-memory session
            // was lost while credentials are still stored. The member info written in
            // onSaveInstanceState is put back.
            MemberInfo memberInfo = savedInstanceState.getParcelable(KEY_MEMBER_INFO);
            if (memberInfo != null) {
                ((CoopApplication) this.getApplication()).setMemberInfo(memberInfo);
            }
        }

        if (getIntent() !=null) {
            upToHome = getIntent().getBooleanExtra(EXTRA_UP_TO_HOME, false);
            if (upToHome) {
                getSupportActionBar().setIcon(R.drawable.ic_home);
            }
        }
    }


    /**
     * Written before the super call so it is part of the saved state. It is skipped when there is
     * no member info, and onCreate then finds nothing to restore.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Make sure to store the member info across configuration
        // changes - otherwise the user needs to login after a rotation.
        MemberInfo memberInfo = ((CoopApplication) this.getApplication()).getMemberInfo();
        if (memberInfo != null) {
            outState.putParcelable(KEY_MEMBER_INFO, memberInfo);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start measuring activity
        String flurryKey = getString(R.string.flurry_key);
        // Paired with onEndSession in onStop.
        FlurryAgent.onStartSession(this, flurryKey);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with detachActivity in onPause, so this activity is attached to the task manager
        // only between onResume and onPause.
        mTaskManager.attachActivity(this);
    }

    @Override
    protected void onPause() {
        mTaskManager.detachActivity(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Stopper flurry
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    /**
     * Overridden so every lookup through this activity uses the application context.
     */
    @Override
    public SharedPreferences getSharedPreferences(final String name, final int mode) {
        // Bruger altid applikationens context til shared preferences
        return getApplicationContext().getSharedPreferences(name, mode);
    }

    /**
     * Retrieve the task manager. Make all calls to performing a task through
     * this reference.
     *
     * @return the task manager
     */
    protected final TaskManager getTaskManager() {
        return mTaskManager;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        // Up is handled by finishing, so it returns to whatever activity is below in the back
        // stack, not to a fixed parent.
        if (item.getItemId() == android.R.id.home) {
            // Go up by finishing this activity
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Return the member info of this session. Might be {@code null}.
     *
     * @return member info, or {@code null}
     */
    protected MemberInfo getMemberInfo() {
        return ((CoopApplication) this.getApplication()).getMemberInfo();
    }

    /**
     * Retrieves the member information for this session, loading it if it is
     * missing and the user has credentials.
     */
    protected void getMemberInfoAsync() {
        CoopApplication app = (CoopApplication) this.getApplication();
        MemberInfo memberInfo = app.getMemberInfo();
        // Callers must handle both paths. onMemberInfo is either called synchronously below, with
        // null when there are no credentials, or called later from MemberInfoTask.onPostExecute.
        if (memberInfo == null && CoopAuthUtils.hasCredentials(app)) {
            // It can happen that the session is dropped from memory (foreced exit),
            // but that the user still has sufficient credentials. Therefore we can
            // just reload the member info from storage.
            mTaskManager.submitTask(new MemberInfoTask(this));
        } else {
            onMemberInfo(memberInfo);
        }
    }

    /**
     * Override this in concrete activity implementations to receive this
     * notification.
     *
     * @param memberInfo
     *            member information
     */
    protected void onMemberInfo(final MemberInfo memberInfo) {
        // Default implementation does nothing. Intended to be override instead.
    }

    /**
     * Hent medlem for denne bruger.
     */
    private static class MemberInfoTask extends OverlayedTask<Void, Void, MemberInfo> {

        /**
         * Every instance uses the same task id, the class name.
         */
        static final String TASK_ID = MemberInfoTask.class.getName();

        public MemberInfoTask(final BaseActivity activity) {
            super(TASK_ID, activity.getString(R.string.authenticating), activity, new Void[0]);
        }

        @Override
        protected MemberInfo doInBackground() {
            Context context = getActivity().getApplicationContext();
            MemberInfo memberInfo = null;
            try {
                memberInfo = CoopAuthUtils.loadMemberInfo(context);
            } catch (IOException e) {
                // The IOException is kept and logged in onPostExecute. The null result is handled
                // as no member info.
                mException = e;
            }
            return memberInfo;
        }

        @Override
        protected void onPostExecute(final MemberInfo memberInfo) {
            CoopApplication app = CoopApplication.getInstance();
            // Set even when null, which clears any earlier member info.
            app.setMemberInfo(memberInfo);

            if (memberInfo == null) {
                // If member info is null, disable special notifications
                NotificationUtil.disableSpecialNotifications(app);
            }

            // The activity may be gone by now. The application state above is updated either way.
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null) {
                activity.onMemberInfo(memberInfo);
            }
            if (mException != null) {
                LogWrapper.e(TASK_ID, "Unable to load member info", mException);
            }

            super.onPostExecute(memberInfo);
        }

        @Override
        protected void onCancelled() {
            // Cancelling the member info task finishes the activity.
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null) {
                activity.finish();
            }
            super.onCancelled();
        }
    }
}
