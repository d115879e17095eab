/*
 * Stores the images of a recipe so that each recipe has at most one image row per image size. A
 * batch call looks up each image by its recipe id and size, then either inserts it or overwrites
 * the existing row under that row's id. Afterwards it deletes that recipe's rows whose size was
 * not in the batch, so the stored set of sizes matches the last batch written. The id lookup is
 * built once as a SQL string and reused on later calls.
 */
package dk.tallazo.coop.generic.db.dao;

import android.text.TextUtils;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.data.ImageSize;
import dk.tallazo.coop.generic.data.recipe.RecipeImage;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class RecipeImageDao extends BaseDaoImpl<RecipeImage, Long> {

    /**
     * Holds the SQL with two placeholders, built on the first lookup and reused afterwards;
     * arguments are bound on each call.
     */
    private String mQueryForIdByUniqueCombo;

    public RecipeImageDao(Class<RecipeImage> dataClass) throws SQLException {
        super(dataClass);
    }

    public RecipeImageDao(ConnectionSource connectionSource, Class<RecipeImage> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    public RecipeImageDao(ConnectionSource connectionSource,
            DatabaseTableConfig<RecipeImage> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public void createOrUpdateBatch(RecipeImage... images) throws SQLException {
        createOrUpdateBatch(Arrays.asList(images));
    }

    /**
     * Returns the _ID of the row matching this recipe and size, or null when none exists; both
     * arguments must be non-null because toString is called on them.
     */
    public Long queryForIdByUniqueCombo(Long recipeId, ImageSize size) throws SQLException {
        if (TextUtils.isEmpty(mQueryForIdByUniqueCombo)) {
            QueryBuilder<RecipeImage, Long> queryBuilder = queryBuilder().selectColumns("_ID");
            queryBuilder.where().eq("RECIPE_ID", new SelectArg()).and()
                    .eq("IMAGE_SIZE", new SelectArg());
            mQueryForIdByUniqueCombo = queryBuilder.prepareStatementString();
        }
        // Arguments bind in placeholder order, recipe id first and then the size's string form.
        GenericRawResults<String[]> rawResultSet = queryRaw(mQueryForIdByUniqueCombo,
                recipeId.toString(), size.toString());
        Long id;
        try {
            String[] ids = rawResultSet.getFirstResult();
            // Only the first column of the first row is read; a null row means no match, which
            // callers treat as "insert".
            id = ids != null ? Long.valueOf(ids[0]) : null;
        } finally {
            // Closing in finally releases the result cursor even when the id text fails to parse.
            rawResultSet.close();
        }
        return id;
    }

    /**
     * Example: stored sizes are SMALL, MEDIUM and LARGE, and the batch holds SMALL and LARGE; both
     * are updated in place and MEDIUM is deleted. A null or empty batch returns early, so nothing
     * is deleted.
     */
    public void createOrUpdateBatch(Collection<RecipeImage> images) throws SQLException {
        if (images == null || images.isEmpty()) {
            return;
        }
        Long recipeId = null;
        List<ImageSize> updatedSizeSet = new ArrayList<ImageSize>(images.size());
        for (RecipeImage recipeImage : images) {
            // Overwritten on every pass, so the delete below uses the recipe of the last image in
            // the collection.
            recipeId = recipeImage.getRecipe().getId();
            ImageSize imageSize = recipeImage.getSize();
            updatedSizeSet.add(imageSize);
            Long imageId = queryForIdByUniqueCombo(recipeId, imageSize);
            if (imageId == null) {
                create(recipeImage);
            } else {
                // Copying the found id into the object makes update() overwrite the existing row
                // instead of adding a second one.
                recipeImage.setId(imageId);
                update(recipeImage);
            }
        }
        DeleteBuilder<RecipeImage, Long> deleteBuilder = deleteBuilder();
        deleteBuilder.where().eq("RECIPE_ID", recipeId).and()
                .notIn("IMAGE_SIZE", updatedSizeSet);
        deleteBuilder.delete();
    }

}
