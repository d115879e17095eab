/*
 * Answers whether a link row exists between a recipe and a recipe sub-category. It counts the
 * matching rows with a cached SQL statement and runs it through the DAO's statement executor on a
 * read-only connection. That connection is returned to the connection source after every call. An
 * overload taking entities returns false when either entity is missing and otherwise checks by
 * their ids.
 */
package dk.tallazo.coop.generic.db.dao;

import android.text.TextUtils;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.data.recipe.Recipe;
import dk.tallazo.coop.generic.data.recipe.RecipeSubCategory;
import dk.tallazo.coop.generic.data.recipe.RecipeToRecipeSubCategory;

import java.sql.SQLException;

public class RecipeToRecipeSubCategoryDao extends BaseDaoImpl<RecipeToRecipeSubCategory, Long> {

    /**
     * COUNT(*) SQL with recipe and sub-category placeholders, built on the first check and reused
     * afterwards.
     */
    private String mQueryForMappingExistance;

    protected RecipeToRecipeSubCategoryDao(Class<RecipeToRecipeSubCategory> dataClass)
            throws SQLException {
        super(dataClass);
    }

    public RecipeToRecipeSubCategoryDao(ConnectionSource connectionSource,
            Class<RecipeToRecipeSubCategory> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public RecipeToRecipeSubCategoryDao(ConnectionSource connectionSource,
            DatabaseTableConfig<RecipeToRecipeSubCategory> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * The initial true is always replaced by the query result, or left unused when the query
     * throws.
     */
    public boolean isMappingExist(long recipeId, long subCategoryId) throws SQLException {
        boolean isExist = true;
        if (TextUtils.isEmpty(mQueryForMappingExistance)) {
            QueryBuilder<RecipeToRecipeSubCategory, Long> queryBuilder = queryBuilder();
            queryBuilder.selectRaw("COUNT(*)").where()
                    .eq("RECIPE_ID", new SelectArg()).and()
                    .eq("SUB_CATEGORY_ID", new SelectArg());
            mQueryForMappingExistance = queryBuilder.prepareStatementString();
        }
        // Released in finally so a failed count does not leak the connection.
        DatabaseConnection connection = connectionSource.getReadOnlyConnection();
        try {
            isExist = statementExecutor.queryForLong(connection, mQueryForMappingExistance,
                    new String[] { String.valueOf(recipeId), String.valueOf(subCategoryId) }) > 0;
        } finally {
            connectionSource.releaseConnection(connection);
        }
        return isExist;
    }

    /**
     * A null recipe or null sub-category returns false without touching the database.
     */
    public boolean isMappingExist(Recipe recipe, RecipeSubCategory subCategory)
            throws SQLException {
        return (recipe != null && subCategory != null)
                ? isMappingExist(recipe.getId(), subCategory.getId())
                : false;
    }

}
