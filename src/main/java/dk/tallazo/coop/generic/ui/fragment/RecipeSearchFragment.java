/*
 * Recipe list narrowed by a name filter (mFilter, from the base class) and a category-id filter.
 * The filter menu item opens the category filter activity with both filters. Its OK result
 * replaces the category filter, clears the list and reloads ids from the database through
 * RecipeIdsFilterDbLoader. The category filter is saved to and restored from instance state as a
 * Bundle through Util.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.util.LongSparseArray;

import com.actionbarsherlock.view.MenuItem;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.activities.RecipeCategoryFilterActivity;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.Util;
import dk.tallazo.coop.generic.data.loader.RecipeIdsFilterDbLoader;

import java.util.List;

/**
 * Displays list of recipes which fulfills filted criteria(filtered by name, category, ...).
 *
 * @see BaseRecipeListFragment
 */
public class RecipeSearchFragment extends BaseRecipeListFragment {

    private static final String KEY_CATEGORY_IDS = "category_ids";

    public static final int RQ_SUB_CATEGORY_FILTER = 100;

    /**
     * Category ids filter.
     */
    private LongSparseArray<List<Long>> mCategoryIds = new LongSparseArray<List<Long>>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCategoryIds = Util.convertBundleToSparse(savedInstanceState.getBundle(KEY_CATEGORY_IDS));
        }
        // Required for this fragment to receive onOptionsItemSelected for the filter item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHeaderTextColor(getResources().getColor(R.color.recipe_list_header));
        setHeaderTypeface(FontManager.MAIN_BOLD.getTypeface());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBundle(KEY_CATEGORY_IDS, Util.convertSparseToBundle(mCategoryIds));
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        final int menuId = item.getItemId();

        if (menuId == R.id.menu_filter_item) {
            //open category filter activity
            Intent intent = new Intent(getActivity().getApplicationContext(), RecipeCategoryFilterActivity.class);
            // Both current filters are passed, so the filter screen starts from what is already
            // applied.
            intent.putExtra("category_ids_filter", Util.convertSparseToBundle(mCategoryIds));
            intent.putExtra("recipe_name_filter", mFilter);
            startActivityForResult(intent, RQ_SUB_CATEGORY_FILTER);
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for the filter request is handled. Cancels and other request codes go
        // to the base class and leave the filter and list unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == RQ_SUB_CATEGORY_FILTER) {
            mCategoryIds = Util.convertBundleToSparse(data.getBundleExtra("category_ids_filter"));
            //clear current content
            clearRecipeList();
            getRecipeIdsFromDB();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public Loader<List<Long>> onCreateLoader(int id, Bundle args) {
        // The loader id is ignored. The loader takes the filters as they are at creation time, so
        // it reflects an updated mCategoryIds only when it is created again.
        return new RecipeIdsFilterDbLoader(getView().getContext(), mCategoryIds, mFilter);
    }

    @Override
    protected String getHeaderText(long[] recipes) {
        Resources res = getResources();
        // With null recipes the header string is returned unformatted.
        return recipes != null ?
                String.format(res.getString(R.string.number_of_recipes_found), recipes.length) :
                res.getString(R.string.number_of_recipes_found);
    }
}
