/*
 * Shared base for the web-based login and registration screens. It keeps the support
 * FragmentManager and shows or removes one failure fragment in the connection_failure container.
 * It also defines the member-info task that ends both flows. Subclasses call showFailure with one
 * of the FailureInfo factories, check hasFailure in their back handling, and call hideFailure
 * before a retry.
 */
package dk.tallazo.coop.generic.core.oauth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;

import com.google.android.gcm.GCMRegistrar;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.activities.FrontPageActivity;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.core.SyncDataService;
import dk.tallazo.coop.generic.core.UnauthorizedException;
import dk.tallazo.coop.generic.core.async.OverlayedTask;
import dk.tallazo.coop.generic.data.MemberInfo;
import dk.tallazo.coop.generic.gcm.NotificationUtil;
import dk.tallazo.coop.generic.ui.fragment.ConnectionFailureFragment;
import dk.tallazo.coop.generic.ui.generic.BaseActivity;

import java.io.IOException;

abstract class BaseAuthActivity extends BaseActivity {

    static final String LOG_TAG = BaseAuthActivity.class.getSimpleName();

    /**
     * Non-null only between showFailure and hideFailure; hasFailure reads nothing else.
     */
    private Fragment mConnectionFailureFragment;
    /**
     * Assigned in onCreate, so subclasses may use it only after calling super.onCreate.
     */
    protected FragmentManager mFragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Access the hosting FragmentManager
        mFragmentManager = getSupportFragmentManager();
    }

    protected void showFailure(FailureInfo failureInfo) {
        mConnectionFailureFragment = ConnectionFailureFragment
                .newInstance(failureInfo.mErrorTitle, failureInfo.mErrorDesc);
        // replace rather than add means a second failure swaps out the first instead of stacking;
        // the field points at the new fragment even though the commit runs later.
        mFragmentManager.beginTransaction().replace(R.id.connection_failure, mConnectionFailureFragment).commit();
    }

    protected void hideFailure() {
        if (mConnectionFailureFragment != null) {
            mFragmentManager.beginTransaction().remove(mConnectionFailureFragment).commit();
            // Clearing the reference makes a second hideFailure do nothing and makes hasFailure
            // return false.
            mConnectionFailureFragment = null;
        }
    }

    protected boolean hasFailure() {
        return mConnectionFailureFragment != null;
    }

    protected FailureInfo getConnectionFailureInfo() {
        return new FailureInfo(getString(R.string.internet_connection_failure),
                getString(R.string.section_requires_internet));
    }

    protected FailureInfo getAuthorizationFailureInfo() {
        return new FailureInfo(getString(R.string.authorization_failure),
                getString(R.string.authorization_failure_desc));
    }

    static class FailureInfo {
        String mErrorTitle;
        String mErrorDesc;

        public FailureInfo() {
        }

        public FailureInfo(String errorTitle, String errorDesc) {
            mErrorTitle = errorTitle;
            mErrorDesc = errorDesc;
        }
    }


    /**
     * Loads the member profile off the main thread, stores it in the application, then navigates
     * up to the front page or shows the failure that matches the exception.
     */
    static class MemberInfoTask extends OverlayedTask<Void, Void, MemberInfo> {
        static final String TASK_ID = MemberInfoTask.class.getName();

        public MemberInfoTask(BaseAuthActivity activity) {
            super(TASK_ID, activity.getString(R.string.authenticating), activity, new Void[0]);
        }

        /**
         * An UnauthorizedException also removes the stored token pair, so later hasCredentials
         * checks fail. Either exception is kept in mException and null is returned. Null with no
         * exception means no credentials were stored.
         */
        @Override
        protected MemberInfo doInBackground() {
            MemberInfo memberInfo = null;
            Context context = getActivity().getApplicationContext();
            try {
                memberInfo = CoopAuthUtils.loadMemberInfo(context);
            } catch (UnauthorizedException e) {
                CoopAuthUtils.resetCredentials(context);
                mException = e;
            } catch (IOException e) {
                mException = e;
            }
            return memberInfo;
        }

        @Override
        protected void onPostExecute(MemberInfo memberInfo) {
            CoopApplication app = CoopApplication.getInstance();
            // These side effects use the application context, so they still run if the activity
            // has gone away meanwhile.
            if (memberInfo != null) {
                app.setMemberInfo(memberInfo);
                NotificationUtil.forceRegisterOnServer(GCMRegistrar.getRegistrationId(app), app);
                NotificationUtil.enableSpecialNotifications(app);
                Intent syncIntent = new Intent(app, SyncDataService.class);
                syncIntent.putExtra("sync_command", 20);
                SyncDataService.runIntentInService(syncIntent, app);
            }

            BaseAuthActivity activity = (BaseAuthActivity) getActivity();
            if (activity != null) {
                // Success is judged only by the absence of an exception, so the no-credentials
                // case with a null profile also goes to the front page.
                if (mException == null) {
                    NavUtils.navigateUpTo(activity, new Intent(app, FrontPageActivity.class));
                } else {
                    LogWrapper.e(LOG_TAG, "Can't obtain member info", mException);
                    // Unauthorized maps to the authorization message; any IOException maps to the
                    // connection message.
                    if (mException instanceof UnauthorizedException) {
                        activity.showFailure(activity.getAuthorizationFailureInfo());
                    } else {
                        activity.showFailure(activity.getConnectionFailureInfo());
                    }
                }
            }
            super.onPostExecute(memberInfo);
        }
    }
}
