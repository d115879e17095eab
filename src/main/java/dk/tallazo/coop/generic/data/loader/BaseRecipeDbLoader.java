/*
 * Looks up the Recipe DAO into recipeDao, then delegates to getResult, so subclasses only write
 * the recipe query itself.
 */
package dk.tallazo.coop.generic.data.loader;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dk.tallazo.coop.generic.data.recipe.Recipe;
import dk.tallazo.coop.generic.db.dao.RecipeDao;

import java.sql.SQLException;

public abstract class BaseRecipeDbLoader<T> extends BaseDbLoader<T> {

    protected RecipeDao recipeDao;

    public BaseRecipeDbLoader(final Context context) {
        super(context);
    }

    @Override
    protected T loadInBackground(final OrmLiteSqliteOpenHelper dbHelper) {

        T result = null;
        try {

            // recipeDao is assigned before getResult runs, so getResult relies on it; a
            // SQLException from either step returns null with the error kept in mLoadException.
            recipeDao = dbHelper.getDao(Recipe.class);
            result = getResult();
        } catch (SQLException e) {

            mLoadException = e;
        }

        return result;
    }

    public abstract T getResult() throws SQLException;
}
