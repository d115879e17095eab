/*
 * Lists the stores that are open now, loading them from the open-shops URL around the inherited
 * location. getStores restarts the loader with id 20, which drops any earlier load under that id.
 * onCreateLoader reads location and storeNumberFromServer at that moment, so both must be set
 * before getStores is called.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.os.Bundle;
import android.support.v4.content.Loader;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.data.loader.FindStoreLoader;
import dk.tallazo.coop.generic.data.store.Store;

import java.util.List;

/**
 * "Open Stores View"
 * <p/>
 * Shows the list of stores that are currently open for business
 */
public class OpenStoreFragment extends StoreListFragment {
    public static final int OPENED_SHOPS_LIST_LOADER = 20;

    @Override
    protected void getStores() {
        getLoaderManager().restartLoader(OPENED_SHOPS_LIST_LOADER, null, this);
    }

    @Override
    protected int getContainerId() {
        return R.id.tab_content_open_stores;
    }

    @Override
    public Loader<List<Store>> onCreateLoader(int id, Bundle args) {
        return new FindStoreLoader(getView().getContext(), getString(R.string.find_open_shops_list_url),
                location.getLatitude(), location.getLongitude(), null, storeNumberFromServer);
    }
}
