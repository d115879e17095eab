/*
 * Shows a list of stores, each row with its name, address, distance from the user's last known
 * location and an open mark; subclasses decide which stores fill it. Subclasses change the list
 * through the clear and add helpers and then call notifyAdapterAboutChanges, because the adapter
 * wraps the same ArrayList and redraws only on that call. A row tap opens StoreDetailsActivity
 * with that store and the location. The map menu item hands the whole list and the location to
 * StoreMapActivity.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.MenuItem;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.activities.StoreDetailsActivity;
import dk.tallazo.coop.generic.activities.StoreMapActivity;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.LegacyLastLocationFinder;
import dk.tallazo.coop.generic.core.Util;
import dk.tallazo.coop.generic.data.store.Store;
import dk.tallazo.coop.generic.ui.generic.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of stores with their distance from {@link #location}. A row opens the store's details;
 * the map menu item opens all listed stores on the map.
 */
public abstract class BaseStoreListFragment extends SherlockListFragment {

    /** The user's last known location; null when none is known. Set in onActivityCreated. */
    protected Location location;

    /**
     * This list backs the adapter and is also returned by getStoreList. Changes made here or
     * through that reference show on screen only after notifyAdapterAboutChanges.
     */
    private final ArrayList<Store> mStores = new ArrayList<Store>();
    private StoreAdapter mAdapter;

    /**
     * Subclasses add list headers before this call, because it sets the adapter. The progress
     * view shows until a subclass calls setListShown(true).
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The location can be null. In that case the rows show no distance, and the detail and map
        // intents carry a null location extra.
        location = new LegacyLastLocationFinder(getActivity()).getLastBestLocation(
                BaseActivity.MIN_LOCATION_DISTANCE, BaseActivity.MIN_LOCATION_TIME);
        mAdapter = new StoreAdapter(getActivity(), mStores);
        setListAdapter(mAdapter);
        setListShown(false);
    }

    protected void clearStoreList() {
        mStores.clear();
    }

    protected void addStoresToList(List<Store> stores) {
        mStores.addAll(stores);
    }

    protected void notifyAdapterAboutChanges() {
        mAdapter.notifyDataSetChanged();
    }

    protected boolean isStoreListEmpty() {
        return mStores.isEmpty();
    }

    protected int storeListSize() {
        return mStores.size();
    }

    protected ArrayList<Store> getStoreList() {
        return mStores;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Header rows have no store.
        Store store = (Store) l.getItemAtPosition(position);
        if (store != null) {
            Intent intent = new Intent(getActivity(), StoreDetailsActivity.class);
            intent.putExtra(StoreDetailsActivity.EXTRA_STORE, store);
            intent.putExtra(StoreDetailsActivity.EXTRA_LOCATION, location);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_store_map_item) {
            Intent intent = new Intent(getActivity(), StoreMapActivity.class);
            // This passes every store currently in the list, including any added since the last
            // notify. An empty list opens the map with no stores.
            intent.putParcelableArrayListExtra(StoreMapActivity.EXTRA_STORE_ARRAY, mStores);
            intent.putExtra(StoreMapActivity.EXTRA_LOCATION, location);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Store rows: name, address, distance from the location and an open mark.
     */
    private class StoreAdapter extends ArrayAdapter<Store> {
        private final LayoutInflater mInflater;
        /**
         * This output array is reused for distanceBetween, which puts the distance in metres into
         * element 0. One array per adapter avoids allocating one for each row.
         */
        private final float[] mResult = new float[1];

        StoreAdapter(Context context, List<Store> stores) {
            super(context, 0, stores);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Fonts are set only when a row view is first inflated. Recycled views keep their
            // typefaces, so binding does not set them again.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_store, parent, false);
                ((TextView) convertView.findViewById(R.id.text_view_store_title))
                        .setTypeface(FontManager.MAIN_BOLD.getTypeface());
                ((TextView) convertView.findViewById(R.id.text_view_store_address))
                        .setTypeface(FontManager.MAIN.getTypeface());
                ((TextView) convertView.findViewById(R.id.text_view_store_distance))
                        .setTypeface(FontManager.MAIN.getTypeface());
            }
            Store store = getItem(position);
            ((TextView) convertView.findViewById(R.id.text_view_store_title)).setText(store.getName());
            ((TextView) convertView.findViewById(R.id.text_view_store_address))
                    .setText(Util.fixCaseStartFromUpperOthersLower(store.getAddress()));
            // null text clears the field, so a recycled row never keeps the previous store's
            // distance when no location is known.
            String distance = null;
            if (location != null) {
                // This computes the straight-line distance from the user to the store; the store
                // must have coordinates here. For example, 1234.6 m rounds to 1235, which is then
                // formatted with the app's number format into the store_distance string.
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        store.getStoreCoordinates().getLatitude(),
                        store.getStoreCoordinates().getLongitude(), mResult);
                distance = getString(R.string.store_distance,
                        CoopApplication.getInstance().getNumberFormat().format(Math.round(mResult[0])));
            }
            ((TextView) convertView.findViewById(R.id.text_view_store_distance)).setText(distance);
            ((ImageView) convertView.findViewById(R.id.image_view_store_is_open))
                    .setVisibility(store.isOpen() ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }
}
