/*
 * Downloads the recipe campaign from the remote server and saves each received recipe to the local
 * database when it is new or its MD5 differs from the stored copy. It then returns the campaign
 * recipes read back from the database. The parser callback records the local id of each recipe it
 * handles in inspirationIds, and the final query selects those ids, ordered by external id
 * descending. A failure while saving one recipe is logged and that recipe is left out. A network
 * or database error for the whole load sets mLoadException, and the result is null.
 */
package dk.tallazo.coop.generic.data.loader;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.core.Util;
import dk.tallazo.coop.generic.core.async.BaseAsyncTaskLoader;
import dk.tallazo.coop.generic.core.remote.ServerCommunicator;
import dk.tallazo.coop.generic.core.remote.request.GetRequestBuilder;
import dk.tallazo.coop.generic.core.remote.request.RequestBuilder;
import dk.tallazo.coop.generic.data.json.InspirationHandler;
import dk.tallazo.coop.generic.data.json.api.ParserCallback;
import dk.tallazo.coop.generic.data.recipe.Recipe;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.db.dao.RecipeDao;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for collecting inspirational recipes (the "recipe campaign"). It
 * fetches the campaign recipes from the Coop server, stores new or changed ones in the local
 * database and returns the stored campaign recipes.
 *
 */
public class InspirationLoader extends BaseAsyncTaskLoader<List<Recipe>> {
    static final String LOG_TAG = InspirationLoader.class.getSimpleName();

    public InspirationLoader(final Context context) {
        super(context);
    }

    @Override
    public List<Recipe> loadInBackground() {
        List<Recipe> recipes = null;
        final Context context = getContext();
        final List<Long> inspirationIds = new ArrayList<Long>();
        final DatabaseHelper dbHelper = CoopApplication.getInstance().getDatabaseHelper();

        try {
            final RecipeDao recipeDao = dbHelper.getDao(Recipe.class);

            final InspirationHandler responseHandler =
                new InspirationHandler(new ParserCallback<Recipe>() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onChildObject(final Recipe recipe) {
                        try {
                            final Recipe localRecipe =
                                recipeDao.queryByExternalId(recipe.getExternalId());

                            // Persist only recipes which are new or have changed
                            if (localRecipe == null || !localRecipe.getMd5()
                                .equals(recipe.getMd5())) {
                                recipeDao.deepCreateOrUpdate(recipe);
                            }

                            // For a new recipe the id is read from the received object after it
                            // was persisted, and for a known one the id comes from the stored row,
                            // so recipes that were not rewritten still appear in the result.
                            final long recipeId =
                                localRecipe == null ? recipe.getId() : localRecipe.getId();
                            inspirationIds.add(recipeId);
                        } catch (SQLException e) {
                            // Only this recipe is affected: its id is not added, so it is missing
                            // from the returned list.
                            LogWrapper.e(LOG_TAG, "Unable to persist inspiration data.", e);
                        }
                    }
                });

            final String url = context.getString(R.string.recipe_campaign_url,
                Util.generateDeviceId(context).toString(),
                context.getPackageName(),
                context.getString(R.string.coop_api_version),
                context.getString(R.string.app_id),
                context.getString(R.string.recipe_campaign_type));

            final RequestBuilder requestBuilder = new GetRequestBuilder(url);
            ServerCommunicator.doRemoteCall(requestBuilder.getHttpRequest(), responseHandler);

            // Runs after doRemoteCall returns, so it selects only the ids collected up to that
            // point.
            final QueryBuilder<Recipe, Long> recipeQb = recipeDao.queryBuilder();
            recipeQb.where().in("_ID", inspirationIds);
            recipeQb.orderBy("EXTERNAL_ID", false);

            recipes = recipeQb.query();
        } catch (final IOException e) {
            mLoadException = e;
            LogWrapper.e(LOG_TAG, "Unable to load campaign recipes", e);
        } catch (SQLException e) {
            mLoadException = e;
            LogWrapper.e(LOG_TAG, "Unable to fetch inspiration recipes", e);
        }

        // Null after an error, since recipes is assigned only when the final query succeeds.
        return recipes;
    }
}
