/*
 * Looks up and upserts recipe ingredients by their external id, scoped to the sub-recipe they
 * belong to. One lookup returns the whole entity through an ORMLite prepared query whose arguments
 * are thread-local, so callers on different threads can share it. The other lookup returns only
 * the row id through a cached raw SQL string. The upsert uses that id lookup to decide whether to
 * insert a new row or update the existing one, and it reports which case ran.
 */
package dk.tallazo.coop.generic.db.dao;

import android.text.TextUtils;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.ArgumentHolder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.ThreadLocalSelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.data.recipe.RecipeIngredient;
import dk.tallazo.coop.generic.data.recipe.SubRecipe;

import java.sql.SQLException;

public class RecipeIngredientDao extends BaseDaoImpl<RecipeIngredient, Long> {

    /**
     * Prepared on first use and then shared; its placeholders are the two thread-local arguments
     * below.
     */
    private PreparedQuery<RecipeIngredient> mQueryByExtIdThroughParent;
    private String mQueryForIdByExtIdThroughParent;
    /**
     * A ThreadLocalSelectArg keeps a separate value per thread, so two threads setting arguments
     * on the shared query do not overwrite each other.
     */
    private final ArgumentHolder mExtIdArg = new ThreadLocalSelectArg();
    private final ArgumentHolder mParentIdArg = new ThreadLocalSelectArg();

    public RecipeIngredientDao(ConnectionSource connectionSource,
            DatabaseTableConfig<RecipeIngredient> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public RecipeIngredientDao(ConnectionSource connectionSource,
            Class<RecipeIngredient> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    protected RecipeIngredientDao(Class<RecipeIngredient> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Throws IllegalArgumentException for a null parent, then delegates with the parent's id.
     */
    public RecipeIngredient queryByExternalId(SubRecipe parent, Long externalId)
            throws SQLException {
        if (parent == null) {
            throw new IllegalArgumentException(
                    "Parent is not specified to query child object.");
        }

        return queryByExternalId(parent.getId(), externalId);
    }

    public RecipeIngredient queryByExternalId(Long subRecipeId, Long externalId)
            throws SQLException {
        if (mQueryByExtIdThroughParent == null) {
            mQueryByExtIdThroughParent = queryBuilder().where()
                    .eq("SUB_RECIPE_ID", mParentIdArg).and()
                    .eq("EXTERNAL_ID", mExtIdArg)
                    .prepare();
        }
        // Both values must be set before the query runs, because the prepared query reads them at
        // execution time on this thread.
        mParentIdArg.setValue(subRecipeId);
        mExtIdArg.setValue(externalId);
        return queryForFirst(mQueryByExtIdThroughParent);
    }

    public Long queryForIdByExternalId(SubRecipe parent, Long externalId) throws SQLException {
        if (parent == null) {
            throw new IllegalArgumentException(
                    "Parent is not specified to query child object.");
        }
        return queryForIdByExternalId(parent.getId(), externalId);
    }

    /**
     * Returns the _ID of the first matching row, or null. A null argument is sent as the text
     * "null" because String.valueOf is used.
     */
    public Long queryForIdByExternalId(Long subRecipeId, Long externalId) throws SQLException {
        if (TextUtils.isEmpty(mQueryForIdByExtIdThroughParent)) {
            QueryBuilder<RecipeIngredient, Long> queryBuilder = queryBuilder();
            queryBuilder.selectColumns("_ID").where()
                    .eq("SUB_RECIPE_ID", new SelectArg()).and()
                    .eq("EXTERNAL_ID", new SelectArg());
            mQueryForIdByExtIdThroughParent = queryBuilder.prepareStatementString();
        }
        GenericRawResults<String[]> result = queryRaw(mQueryForIdByExtIdThroughParent,
                String.valueOf(subRecipeId), String.valueOf(externalId));
        try {
            String[] ids = result.getFirstResult();
            return ids != null ? Long.valueOf(ids[0]) : null;
        } finally {
            // Closed in finally so the cursor is released on both the return path and the
            // exception path.
            result.close();
        }
    }

    /**
     * Null data yields a status with neither flag set and a count of 0. Otherwise a missing id
     * leads to a create, reported with the created flag and the insert count. A found id is copied
     * into the data before update(), reported with the updated flag. A null sub-recipe on the data
     * throws IllegalArgumentException from the lookup.
     */
    public Dao.CreateOrUpdateStatus createOrUpdateByExternalId(RecipeIngredient data)
            throws SQLException {
        Dao.CreateOrUpdateStatus status;
        if (data == null) {
            status = new Dao.CreateOrUpdateStatus(false, false, 0);
        } else {
            // The match is scoped to the sub-recipe, so the same external id under a different
            // sub-recipe counts as a new row.
            Long id = queryForIdByExternalId(data.getSubRecipe(), data.getExternalId());
            if (id == null) {
                status = new Dao.CreateOrUpdateStatus(true, false, create(data));
            } else {
                data.setId(id);
                status = new Dao.CreateOrUpdateStatus(false, true, update(data));
            }
        }
        return status;
    }

}
