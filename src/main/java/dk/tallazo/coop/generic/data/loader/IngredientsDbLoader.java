/*
 * Loads the recipe with the given local id and collects the ingredients of all its sub-recipes
 * into one flat list, in the order the sub-recipe collection yields them. On a database error the
 * exception is stored in mLoadException and whatever was gathered before the failure is returned.
 */
package dk.tallazo.coop.generic.data.loader;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.data.recipe.Recipe;
import dk.tallazo.coop.generic.data.recipe.RecipeIngredient;
import dk.tallazo.coop.generic.data.recipe.SubRecipe;
import dk.tallazo.coop.generic.db.dao.RecipeDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IngredientsDbLoader extends BaseDbLoader<List<RecipeIngredient>> {
    static final String LOG_TAG = IngredientsDbLoader.class.getSimpleName();

    private final long mRecipeId;

    public IngredientsDbLoader(final long recipeId, final Context context) {
        super(context);

        mRecipeId = recipeId;
    }

    @Override
    protected List<RecipeIngredient> loadInBackground(final OrmLiteSqliteOpenHelper dbHelper) {
        final List<RecipeIngredient> ingredients = new ArrayList<RecipeIngredient>();

        try {
            final RecipeDao recipeDao = dbHelper.getDao(Recipe.class);
            final Recipe recipe = recipeDao.queryForId(mRecipeId);

            final Collection<SubRecipe> subRecipes = recipe.getSubRecipes();
            // A recipe with two sub-recipes of three and two ingredients yields a list of five,
            // and repeated ingredients are not merged.
            for (final SubRecipe subRecipe : subRecipes) {
                ingredients.addAll(subRecipe.getIngredients());
            }
        } catch (final SQLException e) {
            mLoadException = e;
            LogWrapper
                .e(LOG_TAG, "Unable to obtain recipe ingredients by given recipe id.", e);
        }

        return ingredients;
    }
}
