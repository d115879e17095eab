/*
 * Shows the results of a store search typed on another screen. The activity reads a loader id and
 * search text from its launching intent and puts a list fragment in the content root, reusing the
 * tagged fragment the framework restores after recreation. The fragment adds a header row for the
 * found address and asks a geocoding search controller for stores matching the search text. It is
 * also the controller's listener: results refill the header and list, failures show a toast, and a
 * cancelled dialog closes the activity. The address, the stores and the controller's result are
 * saved with the instance state, so a restore can either skip the search or repeat it.
 */
package dk.tallazo.coop.generic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.Util;
import dk.tallazo.coop.generic.core.location.GeoCodingStoreSearchController;
import dk.tallazo.coop.generic.data.store.Store;
import dk.tallazo.coop.generic.ui.fragment.BaseStoreListFragment;
import dk.tallazo.coop.generic.ui.generic.BaseActivity;

import java.util.List;

public class StoreSearchResultActivity extends BaseActivity {
    /**
     * Tag under which the result fragment is added, so the same fragment can be found again after
     * recreation.
     */
    private static final String SEARCH_STORE_FRAGMENT_TAG = "search_store";
    /**
     * Intent and argument keys, filled by StoresActivity when a query is submitted and copied into
     * the fragment arguments.
     */
    public static final String EXTRA_FIND_STORE_LOADER_ID = "find_store_loader_id";
    public static final String EXTRA_STORE_SEARCH_STRING = "store_search";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticLogUtils.getInstance().trackScreen(getClass().getSimpleName());

        Intent data = getIntent();
        if (data != null) {
            FragmentManager fm = getSupportFragmentManager();

            // After a configuration change the fragment manager has already restored the tagged
            // fragment, so a new one is only created on the first start and a second list is not
            // stacked on the first.
            SearchStoreListFragment storeFragment = (SearchStoreListFragment)
                    fm.findFragmentByTag(SEARCH_STORE_FRAGMENT_TAG);

            if (storeFragment == null) {
                // A missing loader id falls back to 0.
                int findStoreLoaderID = data.getIntExtra(EXTRA_FIND_STORE_LOADER_ID, 0);
                storeFragment = SearchStoreListFragment.newInstance(findStoreLoaderID,
                        data.getStringExtra(EXTRA_STORE_SEARCH_STRING));
                Util.replaceContainerWithFragment(fm, storeFragment, android.R.id.content,
                        SEARCH_STORE_FRAGMENT_TAG);
            }
        } else {
            throw new IllegalStateException("Can't find store loader id and search string in bundle.");
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * List fragment that runs the search and shows the found address as a header row above the
     * stores.
     */
    public static class SearchStoreListFragment extends BaseStoreListFragment implements
            GeoCodingStoreSearchController.OnStoreSearchListener {
        private static final String KEY_ADDRESS = "address";
        private static final String KEY_STORES = "stores";

        private GeoCodingStoreSearchController mStoreSearchController;
        private View mListHeader;
        /**
         * Address from the last shown result. It is null until a result arrives, and it decides
         * which branch onActivityCreated takes on restore.
         */
        private String mAddress;

        /**
         * The loader id and search text go into the fragment arguments, which survive recreation,
         * so onActivityCreated can read them back on every start.
         */
        public static SearchStoreListFragment newInstance(int findStoreLoaderId, String storeSearch) {
            SearchStoreListFragment storeSearch_ = new SearchStoreListFragment();
            Bundle args = new Bundle();
            args.putInt(EXTRA_FIND_STORE_LOADER_ID, findStoreLoaderId);
            args.putString(EXTRA_STORE_SEARCH_STRING, storeSearch);
            storeSearch_.setArguments(args);
            return storeSearch_;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            if (mStoreSearchController != null) {
                // The controller is null if state is saved before onActivityCreated has run;
                // otherwise it writes its own state into the same bundle, and
                // restoreResultFromBundle reads it back.
                mStoreSearchController.saveResultToBundle(outState);
            }

            // The address is stored even when it is null, with the stores shown. On restore, a null
            // address selects the geocoding branches instead of refilling the header and list.
            outState.putString(KEY_ADDRESS, mAddress);
            outState.putParcelableArrayList(KEY_STORES, getStoreList());

            super.onSaveInstanceState(outState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // initListView attaches mListHeader to the list, so the header must be inflated first.
            initListViewHeader();
            initListView();

            super.onActivityCreated(savedInstanceState);

            Bundle data = getArguments();
            int findStoreLoaderId = data.getInt(EXTRA_FIND_STORE_LOADER_ID);
            String storeSearch = data.getString(EXTRA_STORE_SEARCH_STRING);

            // A new controller is built on every start, restores included, and is bound to this
            // fragment's loader manager.
            mStoreSearchController = new GeoCodingStoreSearchController(getActivity(),
                    getLoaderManager(), getFragmentManager());
            mStoreSearchController.setOnStoreSearchListener(this);

            // Text the list shows while it has no stores.
            setEmptyText(getString(R.string.store_search_not_found));

            // A first start runs the search. A restore either refills the header and list from the
            // saved address and stores, reruns the store request from the restored geocoding result,
            // or reports failure.
            if (savedInstanceState == null) {
                mStoreSearchController.requestStoreForLocation(findStoreLoaderId, storeSearch);
            } else {
                mAddress = savedInstanceState.getString(KEY_ADDRESS);
                mStoreSearchController.restoreResultFromBundle(savedInstanceState);

                if (mAddress != null) {
                    // Replays the saved result through the normal result handler, which refills
                    // the header, the list and the options menu without a new request.
                    onStoreSearchResult(savedInstanceState.<Store>getParcelableArrayList(KEY_STORES), mAddress);
                } else if (!mStoreSearchController.isGeoCodingResultEmpty()) {
                    mStoreSearchController.requestStoreForLocation(findStoreLoaderId, storeSearch);
                } else {
                    // The failure handler ignores its argument, so null only triggers the toast
                    // and reveals the list.
                    onException(null);
                }
            }
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // Only reached after onStoreSearchResult has called setHasOptionsMenu(true).
            inflater.inflate(R.menu.store_search_result, menu);
        }

        /**
         * Initialize list view row containing search address.
         */
        private void initListViewHeader() {
            // Inflated without a parent; initListView adds it to the list as a header row.
            mListHeader = LayoutInflater.from(getActivity()).inflate(R.layout.store_search_listview_header, null, false);
            TextView storeAddress = (TextView) mListHeader.findViewById(R.id.store_search_address);
            storeAddress.setTypeface(FontManager.MAIN.getTypeface());
        }

        private void initListView() {
            ListView listView = getListView();
            listView.setSelector(R.drawable.list_item_selector);
            listView.setDivider(getResources().getDrawable(R.drawable.divider));
            listView.addHeaderView(mListHeader);
        }

        @Override
        public void onStoreSearchResult(List<Store> data, String address) {
            // Kept so that onSaveInstanceState can store it with the stores.
            mAddress = address;
            ((TextView) mListHeader.findViewById(R.id.store_search_address)).setText(address);
            // The old stores are cleared first, so a repeated result replaces the list instead of
            // being appended to it.
            clearStoreList();
            addStoresToList(data);
            notifyAdapterAboutChanges();
            setListShown(true);
            // The options menu appears only once a result has been shown.
            setHasOptionsMenu(true);
        }

        @Override
        public void onException(Exception exception) {
            // The exception is not inspected; every failure shows the same message.
            Toast.makeText(getView().getContext(),
                    getString(R.string.store_search_cant_find_address_title), Toast.LENGTH_SHORT).show();
            setListShown(true);
        }

        @Override
        public void onDialogCancel() {
            // Closes the whole result screen, not just the fragment.
            getActivity().finish();
        }

        @Override
        public void onDestroy() {
            // Detaches this fragment from the controller it registered with in onActivityCreated.
            mStoreSearchController.removeOnStoreSearchListener();
            super.onDestroy();
        }
    }
}
