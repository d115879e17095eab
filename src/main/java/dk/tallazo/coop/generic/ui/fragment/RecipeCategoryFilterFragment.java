/*
 * Lets the user narrow a recipe search by ticking subcategories, grouped under their parent
 * category, while a live count shows how many recipes match. Categories are loaded once into a
 * sectioned list; every selection change edits mCategoryIds and restarts a second loader that
 * counts matching recipes using that map and the recipe-name filter. The selection map is saved
 * across recreation, and pressing the update button returns it to the calling activity as a Bundle
 * with RESULT_OK.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.adapters.StickySectionedAdapter;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.Util;
import dk.tallazo.coop.generic.data.loader.AllEntitiesDbLoader;
import dk.tallazo.coop.generic.data.loader.CountRecipesFilterDbLoader;
import dk.tallazo.coop.generic.data.recipe.RecipeCategory;
import dk.tallazo.coop.generic.data.recipe.RecipeSubCategory;
import dk.tallazo.coop.generic.ui.view.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

public class RecipeCategoryFilterFragment extends StickyListHeadersFragment implements LoaderManager.LoaderCallbacks<List<RecipeCategory>>, View.OnClickListener {
    public static final String EXTRA_CATEGORY_IDS_FILTER = "category_ids_filter";
    public static final String EXTRA_RECIPE_NAME_FILTER = "recipe_name_filter";

    /**
     * Distinct loader ids let the category loader and the count loader share one LoaderManager
     * without replacing each other.
     */
    private static final int CATEGORY_DB_LOADER = 10;
    private static final int RECIPE_NUMBER_DB_LOADER = 20;

    /**
     * Keys for saved instance state, separate from the argument keys used by newInstance.
     */
    private static final String KEY_CATEGORY_IDS = "category_ids";
    private static final String KEY_NUMBER_OF_RECIPES_FOUND = "recipes_found";

    private StickySectionedAdapter<RecipeSubCategory> mContentAdapter;
    private TextView mNumberOfRecipes;
    private ProgressBar mProgress;
    private Context mContext;
    private ListView mListView;
    private Button mUpdateSearch;

    /** KEY: Category ID, VALUE: LIST of sub-category IDs */
    private LongSparseArray<List<Long>> mCategoryIds = new LongSparseArray<>();
    /**
     * Holds the count callbacks in a separate object because this fragment already implements
     * LoaderCallbacks for the category list.
     */
    private CountRecipeLoader mCountLoader = new CountRecipeLoader();
    private String mFilter;

    /**
     * The categoryIds Bundle is the Bundle form of the category-to-subcategory map, turned back
     * into a sparse array by Util in onActivityCreated; either argument may be null.
     */
    public static RecipeCategoryFilterFragment newInstance(Bundle categoryIds, String filter) {
        RecipeCategoryFilterFragment fragment = new RecipeCategoryFilterFragment();
        Bundle args = new Bundle();
        args.putBundle(EXTRA_CATEGORY_IDS_FILTER, categoryIds);
        args.putString(EXTRA_RECIPE_NAME_FILTER, filter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recipe_category_filter, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getText(R.string.categories_not_found));
        View fragmentView = getView();
        // The application context is kept for the adapter and the category loader.
        mContext = fragmentView.getContext().getApplicationContext();
        mNumberOfRecipes = (TextView) fragmentView.findViewById(R.id.text_view_number_of_recipes);
        mProgress = (ProgressBar) fragmentView.findViewById(R.id.progress_number_of_recipes);
        TextView recipesFound = (TextView) fragmentView.findViewById(R.id.text_view_recipes_found);
        mUpdateSearch = (Button) fragmentView.findViewById(R.id.update_search);
        mUpdateSearch.setOnClickListener(this);

        recipesFound.setTypeface(FontManager.MAIN_BOLD.getTypeface());
        mUpdateSearch.setTypeface(FontManager.MAIN_BOLD.getTypeface());
        mNumberOfRecipes.setTypeface(FontManager.MAIN_BOLD.getTypeface());

        mListView = getListView();
        //set the ListView in multiple selection mode
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Blocking descendant focus keeps row clicks going to the ListView, so its multiple-choice
        // checking still happens.
        mListView.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);
        mListView.setItemsCanFocus(false);

        mContentAdapter = new StickySectionedAdapter<>(mContext);
        setListAdapter(mContentAdapter);
        setListShown(false);

        setHasOptionsMenu(true);
        Bundle args = getArguments();
        // A null filter is passed unchanged to the count loader.
        mFilter = args != null ? args.getString(EXTRA_RECIPE_NAME_FILTER) : null;
        // On a fresh start the count is loaded. After recreation, the saved count text is shown
        // and the existing count loader is re-attached so its result reaches the new views.
        if (savedInstanceState == null) {
            if (args != null) {
                mCategoryIds = Util.convertBundleToSparse(args.getBundle(EXTRA_CATEGORY_IDS_FILTER));
            }
            // startLoader touches mProgress and mNumberOfRecipes, so it can only run after those
            // views are looked up above.
            mCountLoader.startLoader();
        } else {
            mCategoryIds = Util.convertBundleToSparse(savedInstanceState.getBundle(KEY_CATEGORY_IDS));
            mNumberOfRecipes.setText(savedInstanceState.getCharSequence(KEY_NUMBER_OF_RECIPES_FOUND));
            // initLoader reuses a count loader that survived recreation instead of starting a new
            // query, so a pending or finished count is delivered to these new views.
            getLoaderManager().initLoader(RECIPE_NUMBER_DB_LOADER, null, mCountLoader);
        }
        // Called in both branches, after mCategoryIds is set, because initAdapter reads the map to
        // restore checks when the categories arrive.
        getLoaderManager().initLoader(CATEGORY_DB_LOADER, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBundle(KEY_CATEGORY_IDS, Util.convertSparseToBundle(mCategoryIds));
        // The count text is saved so it can be shown until the count loader delivers again.
        outState.putCharSequence(KEY_NUMBER_OF_RECIPES_FOUND, mNumberOfRecipes.getText());
        super.onSaveInstanceState(outState);
    }

    @Override
    public Loader<List<RecipeCategory>> onCreateLoader(int id, Bundle args) {
        // Categories are ordered by the NAME column, which sets the order of the sections.
        AllEntitiesDbLoader<RecipeCategory> loader = new AllEntitiesDbLoader<>(RecipeCategory.class, mContext);
        loader.setOrderBy("NAME", true);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<RecipeCategory>> loader, List<RecipeCategory> data) {
        // With null data, no sections are built, the update button is hidden and the list is shown
        // empty with the "not found" text.
        if (data != null) {
            initAdapter(data);
        } else {
            mUpdateSearch.setVisibility(View.INVISIBLE);
        }
        setListShown(true);
    }

    public void onLoaderReset(Loader<List<RecipeCategory>> loader) {
    }

    public void onClick(View v) {
        if (v.getId() == R.id.update_search) {
            Activity activity = getActivity();
            Intent result = new Intent();
            // Only the current map is returned; an empty map gives an empty Bundle, meaning no
            // subcategory filter.
            result.putExtra(EXTRA_CATEGORY_IDS_FILTER, Util.convertSparseToBundle(mCategoryIds));
            activity.setResult(Activity.RESULT_OK, result);
            activity.finish();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.reset_filter_recipe_sub_category, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            Activity activity = getActivity();
            //keep the original category ids on the current intent
            Intent intent = activity.getIntent();
            intent.putExtra(EXTRA_CATEGORY_IDS_FILTER, intent.getBundleExtra(EXTRA_CATEGORY_IDS_FILTER));
            // This path finishes without calling setResult, so the caller receives the default
            // cancelled result and no new selection.
            activity.finish();
        } else if (itemId == R.id.reset_filter) {
            clearListSelection();
            // Recount after clearing so the number shown matches the now empty selection.
            mCountLoader.startLoader();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void clearListSelection() {
        int size = mListView.getCount();
        // When the list has no rows, mCategoryIds is left as it was.
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                mListView.setItemChecked(i, false);
            }
            mCategoryIds.clear();

        }
    }

    private void initAdapter(List<RecipeCategory> data) {
        for (RecipeCategory category : data) {
            List<RecipeSubCategory> subCategories = category.getSubCategoriesAsList();
            // Categories without subcategories get no section and therefore never appear in the
            // list.
            if (subCategories.size() > 0) {
                mContentAdapter.addSection(category.getName(), new RecipeSubCategoryFilterListAdapter(mContext, subCategories));
            }
        }

        //check selected items
        int total = mContentAdapter.getCount();
        // Checks are restored only for rows whose category has a non-empty stored list; other rows
        // keep their current state. For example, with {5: [12, 14]}, rows for subcategories 12 and
        // 14 of category 5 are checked, 13 of category 5 is unchecked, and rows of category 7 are
        // untouched.
        for (int i = 0; i < total; i++) {
            RecipeSubCategory subCategory = mContentAdapter.getItem(i);
            long categoryId = subCategory.getCategory().getId();
            List<Long> checkedSubCategories = mCategoryIds.get(categoryId);
            if (checkedSubCategories != null && checkedSubCategories.size() > 0) {
                long subCategoryId = mContentAdapter.getItemId(i);
                mListView.setItemChecked(i, checkedSubCategories.contains(subCategoryId));
            }
        }

        mContentAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(AdapterView<?> l, View v, int position, long id) {
        // The checked state read below is the state the list reports after this click has toggled
        // it.
        RecipeSubCategory subCategory = mContentAdapter.getItem(position);
        long subCategoryId = subCategory.getId(), categoryId = subCategory.getCategory().getId();
        List<Long> subCategoryList = mCategoryIds.get(categoryId);
        if (((ListView) l).isItemChecked(position)) {
            if (subCategoryList == null) {
                subCategoryList = new ArrayList<>();
                mCategoryIds.put(categoryId, subCategoryList);
            }
            // The contains test keeps each subcategory id in a list once, even if a checked row is
            // reported checked again.
            if (!subCategoryList.contains(subCategoryId)) {
                subCategoryList.add(subCategoryId);
            }
        } else {
            if (mCategoryIds.size() != 0) {
                // Long.valueOf makes remove drop the matching value; remove with a primitive long
                // would not resolve to removal by value. For example, unchecking 12 from {5: [12]}
                // empties the list, so key 5 is removed, leaving {}.
                subCategoryList.remove(Long.valueOf(subCategoryId));
                if (subCategoryList.isEmpty()) {
                    mCategoryIds.remove(categoryId);
                }
            }
        }
        // Each click recounts, so the shown number always follows the latest selection.
        mCountLoader.startLoader();
    }

    private static class ViewHolder {
        CheckedTextView mName;
    }

    /**
     * Supplies the rows of one category section, each showing a subcategory name in bold.
     */
    private static class RecipeSubCategoryFilterListAdapter extends StickySectionedAdapter.SectionAdapter<RecipeSubCategory> {
        private final LayoutInflater mInflater;

        public RecipeSubCategoryFilterListAdapter(Context context, List<RecipeSubCategory> list) {
            super(list);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the subcategory's database id rather than its position, and
            // initAdapter compares ids from the stored lists against it.
            return getItem(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row is inflated only when there is no recycled view; a recycled row reuses the
            // ViewHolder stored in its tag, so findViewById and the typeface call run once per row
            // view.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_recipe_category_filter, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.mName = (CheckedTextView) convertView.findViewById(R.id.checkbox_sub_category);
                viewHolder.mName.setTypeface(FontManager.MAIN_BOLD.getTypeface());
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            RecipeSubCategory subCategory = getItem(position);
            viewHolder.mName.setText(subCategory.getName());
            return convertView;
        }
    }

    private class CountRecipeLoader implements LoaderManager.LoaderCallbacks<Long> {
        /**
         * restartLoader drops any running count and builds a new loader, so the query always uses
         * the selection as it is now; the spinner stays shown until onLoadFinished swaps it back
         * for the number.
         */
        public void startLoader() {
            mProgress.setVisibility(View.VISIBLE);
            mNumberOfRecipes.setVisibility(View.INVISIBLE);
            getLoaderManager().restartLoader(RECIPE_NUMBER_DB_LOADER, null, this);
        }

        public Loader<Long> onCreateLoader(int id, Bundle args) {
            // The loader is given the mCategoryIds map itself along with the name filter; it uses
            // the view's context, so a view must exist when the loader is created.
            return new CountRecipesFilterDbLoader(getView().getContext(), mCategoryIds, mFilter);
        }

        public void onLoadFinished(Loader<Long> loader, Long count) {
            mProgress.setVisibility(View.INVISIBLE);
            mNumberOfRecipes.setVisibility(View.VISIBLE);
            // String.valueOf turns a null count into the text "null" rather than throwing.
            mNumberOfRecipes.setText(String.valueOf(count));
        }

        public void onLoaderReset(Loader<Long> integerLoader) {
        }
    }
}
