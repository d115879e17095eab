/*
 * Shows the member's profile as action bar tabs: balance, history and benefits. Without
 * authentication the activity finishes at once. On a fresh start a PurchaseHistoryTask fetches the
 * history with an OAuth POST. On restore, the saved history and tab index rebuild the tabs without
 * a network call. resetTabs clears the tabs before a load, and initTabs rebuilds them with data
 * fragments, or with connection-failure fragments when the history is null. The try-again button
 * submits the task again.
 */
package dk.tallazo.coop.generic.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.adapters.TabsAdapter;
import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.core.async.OverlayedTask;
import dk.tallazo.coop.generic.core.oauth.CoopAuthUtils;
import dk.tallazo.coop.generic.core.remote.ServerCommunicator;
import dk.tallazo.coop.generic.core.remote.request.OAuthPostRequestBuilder;
import dk.tallazo.coop.generic.core.remote.request.RequestBuilder;
import dk.tallazo.coop.generic.core.remote.response.PurchaseHistoryResponse;
import dk.tallazo.coop.generic.data.MemberInfo;
import dk.tallazo.coop.generic.data.PurchaseHistory;
import dk.tallazo.coop.generic.ui.fragment.BalanceFragment;
import dk.tallazo.coop.generic.ui.fragment.BenefitFragment;
import dk.tallazo.coop.generic.ui.fragment.HistoryFragment;

import java.io.IOException;
import java.util.ArrayList;

public class CoopProfileActivity extends CoopBaseProfileActivity {
    static final String LOG_TAG = CoopProfileActivity.class.getSimpleName();

    private static final String KEY_SELECTED_TAB = "selected_tab";
    private static final String KEY_PURCHASE_HISTORY = "purchase_history";

    private TabsAdapter mTabAdapter;
    /**
     * Set only when a load succeeds, and written to the saved state. A failed load keeps the
     * previous value.
     */
    private PurchaseHistory mPurchaseHistory;
    /**
     * Tab to reselect after rebuilding. resetTabs captures it, and a restored state supplies it.
     */
    private int mSelectedTabIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticLogUtils.getInstance().trackScreen(getClass().getSimpleName());
        
        if (!CoopAuthUtils.isAuthenticated()) {
            LogWrapper.w(LOG_TAG, "Try to access profile activity without authentication.");
            // Finishing here skips the layout and tab setup entirely.
            finish();
        } else {
            setContentView(R.layout.activity_coop_profile);
            ViewPager viewPager = (ViewPager) findViewById(R.id.pager);

            // hide profile button
            View coopProfileButton = findViewById(R.id.button_coop_profile);
            coopProfileButton.setVisibility(View.INVISIBLE);

            mTabAdapter = new TabsAdapter(mActionBar, viewPager, this);
            // Tab additions are batched; initTabs calls notifyDataSetChanged once after adding all
            // tabs.
            mTabAdapter.setNotifyOnChange(false);

            initCoopPanel();

            if (savedInstanceState == null) {
                // Only a fresh start fetches. A restored bundle with no saved history gives null,
                // which produces the failure tabs.
                getTaskManager().submitTask(new PurchaseHistoryTask(this));
            } else {
                mSelectedTabIndex = savedInstanceState.getInt(KEY_SELECTED_TAB);
                initTabs((PurchaseHistory) savedInstanceState.getParcelable(KEY_PURCHASE_HISTORY));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        int selectedTab = mActionBar.getSelectedNavigationIndex();
        // With no tab selected the index is -1, which is clamped to 0.
        if (selectedTab < 0) {
            selectedTab = 0;
        }
        outState.putInt(KEY_SELECTED_TAB, selectedTab);
        outState.putParcelable(KEY_PURCHASE_HISTORY, mPurchaseHistory);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_try_again) {
            getTaskManager().submitTask(new PurchaseHistoryTask(this));
        } else {
            super.onClick(v);
        }
    }

    /**
     * The selection is saved only while tabs are showing, so a retry reopens the same tab. The
     * mode is then switched to standard and all tabs are removed.
     */
    private void resetTabs() {
        // 0 is the standard (non-tab) navigation mode
        if (mActionBar.getNavigationMode() != 0) {
            mSelectedTabIndex = mActionBar.getSelectedNavigationIndex();
        }

        mActionBar.setNavigationMode(0);
        mTabAdapter.clearAllTabs();
    }

    /**
     * Each data tab gets its own Bundle. The lists are copied into ArrayList because
     * putParcelableArrayList needs one. The benefit tab is always added last, in position 3.
     */
    private void initTabs(PurchaseHistory purchaseHistory) {
        // 2 is the tab navigation mode
        mActionBar.setNavigationMode(2);

        if (purchaseHistory != null) {
            mPurchaseHistory = purchaseHistory;

            Bundle bundle = new Bundle();

            MemberInfo memberInfo = ((CoopApplication) getApplication()).getMemberInfo();

            bundle.putParcelable("purchase_history", purchaseHistory);
            bundle.putParcelable("member_info", memberInfo);
            mTabAdapter.addTab(
                    getString(R.string.tab_balance), BalanceFragment.class, bundle);

            bundle = new Bundle();
            bundle.putParcelableArrayList("transaction_list",
                    new ArrayList<>(purchaseHistory.getTransactionInfo()));
            bundle.putParcelableArrayList("history_list",
                    new ArrayList<>(purchaseHistory.getHistoryInfo()));
            mTabAdapter.addTab(getString(R.string.tab_history), HistoryFragment.class, bundle);
        } else {
            mTabAdapter.addTab(
                    getString(R.string.tab_balance), CoopConnectionFailureFragment.class);
            mTabAdapter.addTab(getString(R.string.tab_history), CoopConnectionFailureFragment.class);
        }

        mTabAdapter.addTab(getString(R.string.tab_benefit), BenefitFragment.class);

        // The saved index is checked against the tab count, so an out-of-range index leaves the
        // default selection.
        if (mSelectedTabIndex < mActionBar.getTabCount()) {
            mActionBar.setSelectedNavigationItem(mSelectedTabIndex);
        }
        mTabAdapter.notifyDataSetChanged();
    }

    /**
     * Static nested task that reaches its activity only through getActivity. The UI callbacks
     * check that result for null before using it.
     */
    private static class PurchaseHistoryTask extends OverlayedTask<Void, Void, PurchaseHistory> {
        private static final String TASK_ID = PurchaseHistoryTask.class.getName();

        public PurchaseHistoryTask(CoopProfileActivity activity) {
            super(TASK_ID, activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CoopProfileActivity activity = (CoopProfileActivity) getActivity();
            if (activity != null) {
                activity.resetTabs();
            }
        }

        @Override
        protected PurchaseHistory doInBackground() {
            Context ctx = getActivity().getApplicationContext();

            RequestBuilder request = new OAuthPostRequestBuilder(
                    ctx.getString(R.string.purchase_history_url), ctx);

            PurchaseHistory purchaseHistory = null;
            try {
                PurchaseHistoryResponse response = ServerCommunicator.doRemoteCall(
                        request.getHttpRequest(), PurchaseHistoryResponse.class);
                purchaseHistory = response.getPurchaseHistory();
            } catch (IOException e) {
                // On an IOException the result stays null. onPostExecute then logs the stored
                // exception and builds the failure tabs.
                mException = e;
            }

            return purchaseHistory;
        }

        @Override
        protected void onPostExecute(PurchaseHistory purchaseHistory) {
            CoopProfileActivity activity = (CoopProfileActivity) getActivity();
            if (activity != null) {
                if (mException != null) {
                    LogWrapper.e(LOG_TAG, "Unable to load purchase history", mException);
                }
                activity.initTabs(purchaseHistory);
            }
            super.onPostExecute(purchaseHistory);
        }

        @Override
        protected void onCancelled() {
            // Cancelling the load ends the profile screen.
            CoopProfileActivity activity = (CoopProfileActivity) getActivity();
            if (activity != null) {
                activity.finish();
            }
            super.onCancelled();
        }
    }


    /**
     * Public and static, as the fragment framework needs in order to create it from its class.
     */
    public static class CoopConnectionFailureFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_coop_connection_failure, container, false);
        }
    }

}
