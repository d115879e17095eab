/*
 * Shows the member's available plus points with their last-update date, plus a gain-points button
 * that can be used once per calendar day. A tap disables the button and starts GainPointLoader,
 * which posts to the server off the main thread. A non-null status stores the attempt time in
 * shared preferences, keeps the button locked and schedules an UnlockAction for the next local
 * midnight. An OK status also restarts the member-info loader. On each start, onStart compares the
 * stored time with today's midnight to restore the lock, and onStop cancels every pending unlock.
 * The host activity must implement OnFragmentAttached and is called at the end of
 * onActivityCreated.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.core.async.BaseAsyncTaskLoader;
import dk.tallazo.coop.generic.core.remote.ServerCommunicator;
import dk.tallazo.coop.generic.core.remote.request.OAuthPostRequestBuilder;
import dk.tallazo.coop.generic.core.remote.request.RequestBuilder;
import dk.tallazo.coop.generic.core.remote.response.GainPointResponse;
import dk.tallazo.coop.generic.data.GainPointStatus;
import dk.tallazo.coop.generic.data.MemberInfo;
import dk.tallazo.coop.generic.data.Point;
import dk.tallazo.coop.generic.data.PointOfChance;
import dk.tallazo.coop.generic.data.loader.MemberInfoLoader;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Calendar;

/**
 * Fragment responsible for showing Coop Panel information and Gain points call
 * to action.
 * 
 */
public class CoopPanelLoggedInFragment extends SessionMonitoringFragment
        implements View.OnClickListener {

    /**
     * The host activity must implement this. It is called once the panel's views are bound and
     * filled.
     */
    public interface OnFragmentAttached {
        public void onAttached();
    }

    public static final String FRAGMENT_TAG = "logged_in_coop_panel";

    /**
     * Both loader ids share this fragment's LoaderManager, so they must differ.
     */
    private static final int GAIN_POINT_LOADER = 10;
    private static final int MEMBER_INFO_LOADER = 20;
    /**
     * Holds the wall-clock time in milliseconds of the last attempt that got a non-null status. If
     * the key is missing, -1 is read and no lock is applied.
     */
    private static final String KEY_LAST_ATTEMPT = "last_gain_point_attempt";
    private static final String DATE_FORMAT = "dd.MM.yyyy";

    OnFragmentAttached mListener;

    private SharedPreferences mPreferences;
    private Button mGainPointButton;
    private TextView mPlusPointDate;
    private TextView mPlusPoint;

    private NumberFormat mNumberFormat;
    private Handler mUiHandler;

    private LoaderManager.LoaderCallbacks<GainPointStatus> mGainPointCallback;
    private LoaderManager.LoaderCallbacks<MemberInfo> mMemberInfoCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentAttached) activity;
        } catch (ClassCastException e) {
            // The cast failure is rethrown with the activity's description so the missing
            // interface is named.
            throw new ClassCastException(activity.toString()
                    + " must implement onAttach");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_coop_panel_logged_in, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment instance and its fields survive configuration changes instead of being
        // recreated.
        setRetainInstance(true);

        mNumberFormat = CoopApplication.getInstance().getNumberFormat();
        // The handler is bound to the main looper, so scheduled unlocks touch the button on the UI
        // thread.
        mUiHandler = new Handler(Looper.getMainLooper());

        mGainPointCallback = new GainPointCallback();
        mMemberInfoCallback = new MemberInfoCallback();

        View rootView = getView();

        mPreferences = PreferenceManager
                .getDefaultSharedPreferences(rootView.getContext());

        mGainPointButton = (Button) rootView
                .findViewById(R.id.button_gain_points);
        mPlusPoint = (TextView) rootView
                .findViewById(R.id.text_view_plus_point);
        mPlusPointDate = (TextView) rootView.findViewById(R.id.text_view_date);

        mGainPointButton.setTypeface(FontManager.COOP.getTypeface());
        mPlusPoint.setTypeface(FontManager.COOP.getTypeface());
        mPlusPointDate.setTypeface(FontManager.COOP.getTypeface());

        mGainPointButton.setOnClickListener(this);

        MemberInfo memberInfo = CoopApplication.getInstance()
                .getMemberInfo();
        initSessionViews(memberInfo);

        // Notifies the attached activity that the panel is ready
        mListener.onAttached();
    }

    @Override
    public void onStart() {
        super.onStart();

        // With no stored attempt, the button keeps the state from the layout or from earlier in
        // this instance.
        long lastAttemptTimestamp = mPreferences.getLong(KEY_LAST_ATTEMPT, -1);
        if (lastAttemptTimestamp > 0) {
            Calendar lastAttempt = Calendar.getInstance();
            lastAttempt.setTimeInMillis(lastAttemptTimestamp);

            Calendar currentTime = Calendar.getInstance();
            currentTime.set(Calendar.HOUR_OF_DAY, 0);
            currentTime.set(Calendar.MINUTE, 0);
            currentTime.set(Calendar.SECOND, 0);
            currentTime.set(Calendar.MILLISECOND, 0);

            // Example: with an attempt at 18:00 yesterday, today's midnight is after it, so the
            // button is enabled. With an attempt at 09:00 today, midnight is before it, so the
            // button stays locked.
            boolean enable = currentTime.after(lastAttempt);
            mGainPointButton.setEnabled(enable);
            // This must follow setEnabled, because the text chosen depends on the enabled state.
            updateGainPointText(CoopApplication.getInstance().getMemberInfo());

            // Schedule re-enabling of the button while it's still disabled
            if (!enable) {
                UnlockAction unlockAction = new UnlockAction();
                // postAtTime expects SystemClock.uptimeMillis time, which is why UnlockAction
                // converts midnight to that base.
                mUiHandler.postAtTime(unlockAction, unlockAction.mUnlockAt);
            }
        }
    }

    @Override
    public void onStop() {
        // Pending unlocks are dropped here; onStart posts a new one while the button is locked.
        mUiHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button_gain_points:
            // Disabling the button at once blocks repeated taps while the request runs.
            // restartLoader discards any earlier loader with the same id.
            mGainPointButton.setEnabled(false);
            getLoaderManager().restartLoader(GAIN_POINT_LOADER, null,
                    mGainPointCallback);
            break;
        }
    }

    /**
     * Catches when new information for MemberInfo is available
     */
    @Override
    public void onDirty(int event) {
        MemberInfo memberInfo = CoopApplication.getInstance()
                .getMemberInfo();
        initSessionViews(memberInfo);
        // Unlike onActivityCreated, a change also refreshes the button text, for example the
        // solder number of a newer PointOfChance.
        updateGainPointText(memberInfo);
    }

    @Override
    protected String getDirtySubscriber() {
        return CoopPanelLoggedInFragment.FRAGMENT_TAG;
    }

    /**
     * Initializes all the desired views with actual information received by
     * server.
     * 
     * @param memberInfo
     *            the {@link MemberInfo} object; if <code>null</code>, nothing
     *            is updated.
     */
    private void initSessionViews(MemberInfo memberInfo) {
        if (memberInfo != null) {
            Point pointData = memberInfo.getPoint();

            // Initial update of Plus Points
            mPlusPoint.setText(getString(R.string.home_front_plus_point,
                    mNumberFormat
                            .format(pointData.getBalance()
                                    - pointData.getReserved())));

            // The date is rendered with the dd.MM.yyyy pattern, for example 05.03.2014.
            mPlusPointDate.setText(getString(R.string.home_front_bottom_date,
                    DateFormat.format(DATE_FORMAT, pointData.getLastUpdate())));
        }
    }

    /**
     * Updates the text on the button. The default value is gain point, if the
     * button is disabled the point of chance solder number is shown.
     * 
     * @param memberInfo
     *            if <code>null</code>, nothing is updated
     */
    private void updateGainPointText(MemberInfo memberInfo) {
        // A disabled button shows the point-of-chance solder number, and an enabled one shows the
        // default call to action.
        if (memberInfo != null && !mGainPointButton.isEnabled()) {
            PointOfChance pointOfChance = memberInfo.getPointOfChance();
            mGainPointButton.setText(getString(R.string.gain_points_pressed_button, pointOfChance.getSolderNumber()));
        } else if (memberInfo != null) {
            mGainPointButton.setText(R.string.gain_more_points_button);
        }
    }

    /**
     * Re-enables the gain-points button at the next local midnight; the time is fixed when the
     * action is constructed.
     */
    private class UnlockAction implements Runnable {
        final long mUnlockAt;

        public UnlockAction() {
            Calendar currentTime = Calendar.getInstance();
            currentTime.set(Calendar.HOUR_OF_DAY, 0);
            currentTime.set(Calendar.MINUTE, 0);
            currentTime.set(Calendar.SECOND, 0);
            currentTime.set(Calendar.MILLISECOND, 0);

            // Next midnight, converted to the uptime base used by the handler
            long nextMidnight = currentTime.getTimeInMillis() + DateUtils.DAY_IN_MILLIS;
            // Example: at uptime 1,000,000 ms and a wall clock of 22:00, midnight is 7,200,000 ms
            // away, so mUnlockAt is 8,200,000.
            mUnlockAt = SystemClock.uptimeMillis() + nextMidnight - System.currentTimeMillis();
        }

        @Override
        public void run() {
            // The text is reset here because updateGainPointText is not called on unlock.
            mGainPointButton.setText(R.string.gain_more_points_button);
            mGainPointButton.setEnabled(true);
        }
    }

    /**
     * The class is static and receives the application context, so the background load keeps no
     * reference to the fragment or activity.
     */
    private static class GainPointLoader extends
            BaseAsyncTaskLoader<GainPointStatus> {
        final static String LOG_TAG = GainPointLoader.class.getSimpleName();

        public GainPointLoader(Context context) {
            super(context);
        }

        @Override
        public GainPointStatus loadInBackground() {
            // The result stays null when the call throws IOException. The callback treats null as
            // a network failure and re-enables the button.
            GainPointStatus result = null;

            try {
                String gainPointUrl = getContext().getString(
                        R.string.gain_points_url);
                RequestBuilder requestBuilder = new OAuthPostRequestBuilder(gainPointUrl, getContext());

                GainPointResponse response = ServerCommunicator.doRemoteCall(
                        requestBuilder.getHttpRequest(),
                        GainPointResponse.class);
                result = response.getData().getStatus();
            } catch (IOException e) {
                LogWrapper.e(LOG_TAG, "Unable to gain point from server.", e);
            }

            return result;
        }

    }

    private class GainPointCallback implements
            LoaderManager.LoaderCallbacks<GainPointStatus> {

        @Override
        public Loader<GainPointStatus> onCreateLoader(int id, Bundle args) {
            // The application context is passed so the loader does not hold the activity across
            // configuration changes.
            return new GainPointLoader(getActivity().getApplicationContext());
        }

        @Override
        public void onLoadFinished(Loader<GainPointStatus> loader,
                GainPointStatus data) {
            // status is NULL if there is network problem
            if (data != null) {
                // The timestamp is saved only for a real server answer, so a network failure does
                // not lock the button until midnight. commit() writes synchronously.
                mPreferences
                        .edit()
                        .putLong(KEY_LAST_ATTEMPT, System.currentTimeMillis())
                        .commit();
                mGainPointButton.setEnabled(false);
                // Only OK triggers a fresh member-info load, while other statuses update the
                // button text from the cached data right away.
                if (GainPointStatus.OK == data) {
                    getLoaderManager().restartLoader(MEMBER_INFO_LOADER, null,
                            mMemberInfoCallback);
                }
                else {
                    updateGainPointText(CoopApplication.getInstance()
                            .getMemberInfo());
                }

                // Any non-null status locks the button until midnight, whether or not points were
                // gained.
                UnlockAction unlockAction = new UnlockAction();
                mUiHandler.postAtTime(unlockAction, unlockAction.mUnlockAt);
            }
            else {
                // Without a status, no attempt is recorded, so the user can tap again.
                mGainPointButton.setEnabled(true);
            }
        }

        @Override
        public void onLoaderReset(Loader<GainPointStatus> loader) {
            // Nothing to do
        }
    }

    private class MemberInfoCallback implements
            LoaderManager.LoaderCallbacks<MemberInfo> {

        @Override
        public Loader<MemberInfo> onCreateLoader(int id, Bundle args) {
            // This reloads member info after a successful gain. The result is not handled in this
            // callback.
            return new MemberInfoLoader(getActivity().getApplicationContext());
        }

        @Override
        public void onLoadFinished(Loader<MemberInfo> loader, MemberInfo data) {
            // Nothing to do
        }

        @Override
        public void onLoaderReset(Loader<MemberInfo> loader) {
        }

    }
}
