/*
 * Counts recipes for a set of category IDs, held in a LongSparseArray of ID lists, together with a
 * name filter, by passing both unchanged to a RecipeDao.numberRecipesForSubCategory overload;
 * BaseRecipeDbLoader sets recipeDao before getResult runs.
 */
package dk.tallazo.coop.generic.data.loader;

import android.content.Context;
import android.support.v4.util.LongSparseArray;

import java.sql.SQLException;
import java.util.List;

public class CountRecipesFilterDbLoader extends BaseRecipeDbLoader<Long> {

    private final LongSparseArray<List<Long>> mCategoryIds;
    private final String mNameFilter;

    public CountRecipesFilterDbLoader(final Context context, final LongSparseArray<List<Long>> categoryIds,
                                      final String nameFilter) {

        super(context);

        mCategoryIds = categoryIds;
        mNameFilter = nameFilter;
    }

    @Override
    public Long getResult() throws SQLException {

        return recipeDao.numberRecipesForSubCategory(mCategoryIds, mNameFilter);
    }
}
