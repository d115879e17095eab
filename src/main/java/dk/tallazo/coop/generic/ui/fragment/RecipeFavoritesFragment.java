/*
 * Lists the favourite recipes on top of BaseRecipeListFragment. It subscribes to favourite-change
 * events when created and unsubscribes when destroyed, and on each start reloads the ids only if
 * DirtyStateManager marks that event dirty for this class. The loader supplies favourite ids
 * filtered by mFilter, and the header reports how many there are.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.Loader;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.DirtyStateManager;
import dk.tallazo.coop.generic.data.loader.FavouriteRecipeIdsDbLoader;

import java.util.List;

public class RecipeFavoritesFragment extends BaseRecipeListFragment {
    /**
     * Subscriber key for this class; subscribe, isDirty and unsubscribe must all use the same
     * string.
     */
    private static final String CLASS_NAME = RecipeFavoritesFragment.class.getName();

    //region Template methods

    @Override
    protected String getHeaderText(long[] recipeIds) {
        Resources res = getResources();
        // A null or empty list uses a separate zero string instead of the plural; e.g. 3 ids
        // select the plural form with 3 filled in.
        if (recipeIds == null || recipeIds.length <= 0) {
            return res.getString(R.string.number_of_favourite_recipes_zero);
        }
        return res.getQuantityString(R.plurals.number_of_favourite_recipes, recipeIds.length, recipeIds.length);
    }

    //endregion

    private DirtyStateManager mDirtyStateManager;

    //region Lifecycle methods

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDirtyStateManager = CoopApplication.getInstance().getDirtyStateManager();
        mDirtyStateManager.subscribe(DirtyStateManager.EVENT_RECIPE_FAVOURITES, CLASS_NAME);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mDirtyStateManager.isDirty(DirtyStateManager.EVENT_RECIPE_FAVOURITES, CLASS_NAME)) {
            // Clearing first keeps the stale list from showing while the ids reload.
            clearRecipeList();
            getRecipeIdsFromDB();
        }
    }

    @Override
    public void onDestroy() {
        mDirtyStateManager.unsubscribe(DirtyStateManager.EVENT_RECIPE_FAVOURITES, CLASS_NAME);
        super.onDestroy();
    }

    //endregion

    //region Database and Loader methods

    @Override
    public Loader<List<Long>> onCreateLoader(int i, Bundle bundle) {
        return new FavouriteRecipeIdsDbLoader(getActivity().getApplicationContext(), mFilter);
    }

    //endregion
}
