/*
 * Counts favourite recipes, optionally only those whose names contain a given text, using the
 * recipeDao that BaseRecipeDbLoader sets before calling getResult.
 */
package dk.tallazo.coop.generic.data.loader;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import dk.tallazo.coop.generic.data.recipe.Recipe;

import java.sql.SQLException;

public class CountFavouriteRecipesFilterDbLoader extends BaseRecipeDbLoader<Long> {

    private final String mNameFilter;

    public CountFavouriteRecipesFilterDbLoader(final Context context, final String nameFilter) {
        super(context);
        mNameFilter = nameFilter;
    }

    @Override
    public Long getResult() throws SQLException {

        QueryBuilder<Recipe, Long> recipeQb = recipeDao.queryBuilder();
        recipeQb.clear();
        Where<Recipe, Long> where = recipeQb.where();

        where.ne("IS_FAVORITE", 0);

        // A null or empty filter counts all favourites; otherwise "ap" becomes the pattern "%ap%",
        // matching the text anywhere in NAME, and any % or _ in the filter act as wildcards.
        if (mNameFilter != null && mNameFilter.length() > 0) {
            where.and();
            where.like("NAME", "%" + mNameFilter + "%");
        }

        recipeQb.setCountOf(true);

        return recipeDao.countOf(recipeQb.prepare());
    }
}
