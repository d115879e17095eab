package dk.tallazo.coop.generic.data.loader;

import android.content.Context;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import dk.tallazo.coop.generic.data.recipe.Recipe;

import java.sql.SQLException;
import java.util.List;

/**
 * Loads all recipes from local database which are marked as {@code favourite}.
 *
 */
public class FavouriteRecipeIdsDbLoader extends BaseRecipeDbLoader<List<Long>> {
    private final String mNameFilter;

    /**
     * @param context
     *     context instance used to obtain RecipeDao instance
     * @param nameFilter
     *     string which should at least partially match name of recipe to be loaded
     */
    public FavouriteRecipeIdsDbLoader(final Context context, final String nameFilter) {
        super(context);
        mNameFilter = nameFilter;
    }

    @Override
    public List<Long> getResult() throws SQLException {
        final QueryBuilder<Recipe, Long> recipeQb = recipeDao.queryBuilder();
        // Starts from an empty builder state before the id column and conditions are set.
        recipeQb.clear();

        final String recipeIdColumnName = "_ID";
        recipeQb.selectColumns(recipeIdColumnName);
        final Where<Recipe, Long> where = recipeQb.where();

        // Use Recipe IDs to filter out results without loading Recipe objects into memory
        where.ne("IS_FAVORITE", 0);
        // A null or empty filter means no name restriction. Otherwise the filter may match
        // anywhere in NAME: "ost" becomes the pattern '%ost%'.
        if (mNameFilter != null && mNameFilter.length() > 0) {
            where.and();
            where.like("NAME", '%' + mNameFilter + '%');
        }

        // Descending by EXTERNAL_ID, and the returned id list keeps this order.
        recipeQb.orderBy("EXTERNAL_ID", false);

        // Query only for the Recipe IDs (same as the primary key)
        GenericRawResults<String[]> result = recipeDao.queryRaw(recipeQb.prepareStatementString());
        return recipeDao.convertStringIdsToLongIds(result);
    }
}
