package dk.tallazo.coop.generic.data.loader;

import android.content.Context;

import java.sql.SQLException;
import java.util.List;

/**
 * Fetches filtered list of recipe ids.
 */
public class RecipeIdsDbLoader extends BaseRecipeDbLoader<List<Long>> {
    /**
     * May be null. It is passed unchanged to lookupRecipeIdsForSubCategory.
     */
    private Long mCategoryId;

    /**
     * @param context
     *     context used to obtain recipe dao from database
     * @param categoryId
     *     id of recipe sub category for which all recipe ids should be returned
     */
    public RecipeIdsDbLoader(final Context context, final Long categoryId) {
        super(context);
        mCategoryId = categoryId;
    }

    @Override
    public List<Long> getResult() throws SQLException {
        return recipeDao.lookupRecipeIdsForSubCategory(mCategoryId);
    }
}
