/*
 * Lists recipe sub-categories grouped under sticky section headers, one section per recipe
 * category. The fragment is its own LoaderManager callback: onActivityCreated builds the
 * StickySectionedAdapter and starts an AllEntitiesDbLoader, whose result onLoadFinished turns into
 * sections. Each section is backed by a RecipeSubCategoryListAdapter over that category's
 * sub-category list, and a click opens RecipeListActivity for the sub-category at that position.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.activities.RecipeListActivity;
import dk.tallazo.coop.generic.adapters.StickySectionedAdapter;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.data.loader.AllEntitiesDbLoader;
import dk.tallazo.coop.generic.data.recipe.RecipeCategory;
import dk.tallazo.coop.generic.data.recipe.RecipeSubCategory;

import java.util.List;

public class RecipeCategoriesFragment extends StickyListHeadersFragment
        implements LoaderManager.LoaderCallbacks<List<RecipeCategory>> {
    
    private static final int CATEGORY_DB_LOADER = 10;
    private Context mContext;
    private StickySectionedAdapter<RecipeSubCategory> mCategoriesAdapter;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(getText(R.string.categories_not_found));
        
        // mContext must be set before initLoader, because onCreateLoader builds the loader with
        // it.
        mContext = getActivity().getApplicationContext();
        
        mCategoriesAdapter = 
                new StickySectionedAdapter<RecipeSubCategory>(mContext);
        setListAdapter(mCategoriesAdapter);
        // Hidden until onLoadFinished, which reveals either the list or the empty text.
        setListShown(false);
        
        getLoaderManager().initLoader(CATEGORY_DB_LOADER, null, this);
    }

    @Override
    public Loader<List<RecipeCategory>> onCreateLoader(int id, Bundle args) {
        AllEntitiesDbLoader<RecipeCategory> loader =
                new AllEntitiesDbLoader<RecipeCategory>(
                        RecipeCategory.class, mContext);
        // Categories, and so the sections, come out ordered by the NAME column.
        loader.setOrderBy("NAME", true);
        return loader;
    }
    
    @Override
    public void onLoadFinished(Loader<List<RecipeCategory>> loader,
            List<RecipeCategory> data) {
        
        // A null result adds no sections; the list is still revealed, so the empty text shows.
        if (data != null) {
            for (RecipeCategory cat : data) {
                addSection(cat.getName(), cat.getSubCategoriesAsList());
            }
            mCategoriesAdapter.notifyDataSetChanged();
        }
        setListShown(true);
    }
    
    private void addSection(String title, List<RecipeSubCategory> data) {
        // Categories without sub-categories get no section, so no header appears without rows
        // under it.
        if (data.size() > 0) {
            mCategoriesAdapter.addSection(title,
                    new RecipeSubCategoryListAdapter(mContext, data));
        }
    }
    
    @Override
    public void onLoaderReset(Loader<List<RecipeCategory>> loader) {
    }
    
    @Override
    public void onListItemClick(AdapterView<?> parent, View v, int position, long id) {
        Intent i = new Intent(getActivity().getApplicationContext(), 
                RecipeListActivity.class);
        // The id the list reports at the clicked position is passed on as the sub-category id.
        i.putExtra("sub_category_id", parent.getItemIdAtPosition(position));
        startActivity(i);
    }
    
    private static class RecipeSubCategoryListAdapter extends StickySectionedAdapter.SectionAdapter<RecipeSubCategory> {

        private final LayoutInflater mInflater;

        public RecipeSubCategoryListAdapter(Context context,
                List<RecipeSubCategory> itemsList) {
            super(itemsList);
            mInflater = LayoutInflater.from(context);
        }
        
        private static class ViewHolder {
            TextView mName;
        }
        
        /**
         * Row ids are the sub-category ids.
         */
        @Override
        public long getItemId(int position) {
            return getItem(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RecipeSubCategoryListAdapter.ViewHolder viewHolder;
            // Rows are inflated once and reused; the font is set only when a row is created, the
            // name on every bind.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_recipe_category, parent, false);
                viewHolder = new RecipeSubCategoryListAdapter.ViewHolder();
                viewHolder.mName = (TextView)convertView.findViewById(R.id.text_view_sub_category_name);
                viewHolder.mName.setTypeface(FontManager.MAIN_BOLD.getTypeface());
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (RecipeSubCategoryListAdapter.ViewHolder)convertView.getTag();
            }
            RecipeSubCategory category = getItem(position);
            viewHolder.mName.setText(category.getName());
            return convertView;
        }
        
    }
}
