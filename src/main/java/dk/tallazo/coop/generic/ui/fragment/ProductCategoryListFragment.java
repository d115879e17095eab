/*
 * Loads product categories in the background and lists each one with its name and a matching icon;
 * tapping a row opens the product list for that category. onActivityCreated sets up the list,
 * hides it behind the progress indicator and starts loader 10. onLoadFinished copies the result
 * into mCategories, which the adapter shares by reference, and shows the list again. A header with
 * the last offers sync date is added only when such a date is stored for the current sign-in
 * state.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.activities.ProductListActivity;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.oauth.CoopAuthUtils;
import dk.tallazo.coop.generic.data.ProductCategory;
import dk.tallazo.coop.generic.data.loader.ProductCategoriesLoader;
import dk.tallazo.coop.generic.ui.util.ProductCategoryIcon;

import java.util.ArrayList;
import java.util.List;

/**
 * "Product Categories Fragment"
 *
 * Product category name and icon are displayed to the user.
 * When a category is clicked the product list of that category is shown.
 *
 * Static FRAGMENT_TAG is used for identifying this fragment
 */
public class ProductCategoryListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<ProductCategory>> {

    private static final int CATEGORIES_LOADER = 10;

    public static final String FRAGMENT_TAG = "product_categories";

    /**
     * The same list instance that the adapter reads; it is filled in place rather than replaced,
     * so notifyDataSetChanged picks up the new rows.
     */
    private List<ProductCategory> mCategories;
    private CategoriesAdapter mCategoriesAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Context appContext = getActivity().getApplicationContext();

        mCategories = new ArrayList<ProductCategory>();

        initListView(appContext);
        setListShown(false);
        // initLoader reuses a loader that already exists for id 10 and delivers its data again, so
        // onCreateLoader runs only when no such loader exists.
        getLoaderManager().initLoader(CATEGORIES_LOADER, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final Context appContext = getActivity().getApplicationContext();

        final Intent intent = new Intent(appContext, ProductListActivity.class);
        // Uses the row id, which comes from getItemId and is therefore the category id; the
        // position would be off by one when the header is present.
        intent.putExtra("product_category_id", id);
        startActivity(intent);
    }

    @Override
    public Loader<List<ProductCategory>> onCreateLoader(int id, Bundle args) {
        // Empties the rows before a fresh load so that onLoadFinished, which appends, does not
        // duplicate categories.
        mCategories.clear();
        final Context appContext = getActivity().getApplicationContext();
        return new ProductCategoriesLoader(appContext);
    }

    @Override
    public void onLoadFinished(Loader<List<ProductCategory>> loader, List<ProductCategory> data) {
        // On null data nothing is added, and the empty text appears once the list is shown.
        if (data != null) {
            mCategories.addAll(data);
            mCategoriesAdapter.notifyDataSetChanged();
        }
        setListShown(true);
    }

    @Override
    public void onLoaderReset(Loader<List<ProductCategory>> loader) {
    }

    private void initListView(Context context) {
        final ListView listView = getListView();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Members and non-members have separate sync timestamps, so the header shows the date that
        // matches the current sign-in state.
        final String pref_name = CoopAuthUtils.isAuthenticated() ? "last_member_offers_sync_date" : "last_user_offers_sync_date";
        final long last_sync = sp.getLong(pref_name, -1);

        // The default of -1 stands for no stored sync, and in that case no header is added.
        if (last_sync > 0) {
            final TextView header_text = (TextView) LayoutInflater.from(context).inflate(
                    R.layout.view_last_update_offer_header, listView, false);
            header_text.setTypeface(FontManager.MAIN.getTypeface());
            header_text.setText(getString(R.string.last_update_date,
                    DateFormat.format(getString(R.string.offers_pull_date_format), last_sync)));
            // Added before setAdapter, which older platform versions require; passing false makes
            // the header row unselectable, so clicks reach only category rows.
            listView.addHeaderView(header_text, null, false);
        }

        mCategoriesAdapter = new CategoriesAdapter(mCategories, context);
        listView.setAdapter(mCategoriesAdapter);
        listView.setSelector(R.drawable.list_item_selector);

        setEmptyText(getText(R.string.categories_not_found));
    }

    private static class ViewHolder {
        ImageView mIcon;
        TextView mName;
    }

    private static class CategoriesAdapter extends BaseAdapter {

        private final List<ProductCategory> mCategories;
        private final LayoutInflater mInflater;

        public CategoriesAdapter(final List<ProductCategory> data, final Context context) {
            mCategories = data;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mCategories.size();
        }

        @Override
        public ProductCategory getItem(int position) {
            return mCategories.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the category id, which onListItemClick passes on as the product_category_id
            // extra.
            return getItem(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.list_item_product_category, parent, false);
                viewHolder.mIcon = (ImageView) convertView.findViewById(R.id.category_icon);
                viewHolder.mName = (TextView) convertView.findViewById(R.id.category_name);
                // The font is set once when the row is inflated, and recycled rows keep it.
                viewHolder.mName.setTypeface(FontManager.MAIN_BOLD.getTypeface());
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final ProductCategory category = getItem(position);
            final String name = category.getName();
            viewHolder.mName.setText(name);
            final ProductCategoryIcon icon = ProductCategoryIcon.findIconByName(name);
            if (icon != null) {
                viewHolder.mIcon.setImageResource(icon.getIconId());
            } else {
                // Clears the icon so that a recycled row does not keep the previous category's
                // icon when no icon matches the name.
                viewHolder.mIcon.setImageDrawable(null);
            }

            return convertView;
        }
    }
}
