/*
 * Counts recipes in one sub-category by delegating to RecipeDao.numberRecipesForSubCategory with
 * the stored category ID, once BaseRecipeDbLoader has set recipeDao.
 */
package dk.tallazo.coop.generic.data.loader;

import android.content.Context;

import java.sql.SQLException;

public class CountRecipesDbLoader extends BaseRecipeDbLoader<Long> {

    private final Long mCategoryId;

    public CountRecipesDbLoader(final Context context, final Long categoryId) {
        super(context);

        mCategoryId = categoryId;
    }

    @Override
    public Long getResult() throws SQLException {

        return recipeDao.numberRecipesForSubCategory(mCategoryId);
    }
}
