package dk.tallazo.coop.generic.data.loader;

import android.content.Context;
import android.support.v4.util.LongSparseArray;

import java.sql.SQLException;
import java.util.List;

/**
 * Fetches filtered list of recipe ids.
 */
public class RecipeIdsFilterDbLoader extends BaseRecipeDbLoader<List<Long>> {
    private final LongSparseArray<List<Long>> mCategoryIds;
    private final String mNameFilter;

    /**
     * @param context
     *     context used to obtain recipe dao from database
     * @param categoryIds
     *     parent to child category ids mapping for which recipes should be returned
     * @param nameFilter
     *     string which should at least partially match name of recipe to be loaded
     */
    public RecipeIdsFilterDbLoader(final Context context,
        final LongSparseArray<List<Long>> categoryIds, final String nameFilter) {
        super(context);
        mCategoryIds = categoryIds;
        mNameFilter = nameFilter;
    }

    @Override
    public List<Long> getResult() throws SQLException {
        // The parent-to-child mapping and the name filter are both passed unchanged.
        // lookupRecipeIdsForSubCategory decides how they combine.
        return recipeDao.lookupRecipeIdsForSubCategory(mCategoryIds, mNameFilter);
    }
}
