/*
 * Lists stores near the fragment's location using a FindStoreLoader. Each getStores call restarts
 * loader 10, so onCreateLoader runs again with the current location and storeNumberFromServer.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.os.Bundle;
import android.support.v4.content.Loader;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.data.loader.FindStoreLoader;
import dk.tallazo.coop.generic.data.store.Store;

import java.util.List;

/**
 * {@link StoresFragment} viser listen med alle butikker.
 */
public class StoresFragment extends StoreListFragment {

    /** Id til alle butikker. */
    public static final int ALL_SHOPS_LIST_LOADER = 10;

    @Override
    protected void getStores() {
        getLoaderManager().restartLoader(ALL_SHOPS_LIST_LOADER, null, this);
    }

    @Override
    protected int getContainerId() {
        return R.id.tab_content_stores;
    }

    @Override
    public Loader<List<Store>> onCreateLoader(final int id, final Bundle args) {
        // Reads location without a null check; the base class only calls getStores once location
        // is set.
        return new FindStoreLoader(getView().getContext(), getString(R.string.find_shops_list_url), location.getLatitude(),
                location.getLongitude(), null, storeNumberFromServer);
    }
}
