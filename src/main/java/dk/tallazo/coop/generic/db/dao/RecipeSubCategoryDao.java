/*
 * Writes recipe sub-categories together with their parent category, and deletes them along with
 * their recipe links. Each public method wraps an internal method in a single ORMLite transaction,
 * so all the rows it touches are committed together or rolled back together. The internal deep
 * writes first upsert the parent category through the category DAO and then write the
 * sub-category. The cascade delete reads a category's sub-category ids before removing those rows,
 * then uses the ids to remove the recipe to sub-category mapping rows. Related DAOs come from the
 * application's shared database helper.
 */
package dk.tallazo.coop.generic.db.dao;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.data.recipe.RecipeCategory;
import dk.tallazo.coop.generic.data.recipe.RecipeSubCategory;
import dk.tallazo.coop.generic.data.recipe.RecipeToRecipeSubCategory;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.db.ExternalizedDaoImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class RecipeSubCategoryDao extends ExternalizedDaoImpl<RecipeSubCategory> {

    /**
     * Cached SQL that selects the _ID of every sub-category in one category, built on the first
     * cascade delete.
     */
    private String mQueryForAllByParentId;

    protected RecipeSubCategoryDao(Class<RecipeSubCategory> dataClass) throws SQLException {
        super(dataClass);
    }

    public RecipeSubCategoryDao(ConnectionSource connectionSource,
            Class<RecipeSubCategory> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public RecipeSubCategoryDao(ConnectionSource connectionSource,
            DatabaseTableConfig<RecipeSubCategory> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Returns the insert count from create(), unboxed from the transaction's Integer result.
     */
    public int deepCreate(final RecipeSubCategory subCategory) throws SQLException {
        return TransactionManager.callInTransaction(connectionSource,
                new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        return deepCreateInternal(subCategory);
                    }
                }).intValue();
    }

    public int deepUpdate(final RecipeSubCategory subCategory) throws SQLException {
        return TransactionManager.callInTransaction(connectionSource,
                new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        return deepUpdateInternal(subCategory);
                    }
                }).intValue();
    }

    /**
     * Returns the status produced by the inherited createOrUpdateByExternalId after the parent
     * category has been upserted.
     */
    public Dao.CreateOrUpdateStatus deepCreateOrUpdate(final RecipeSubCategory subCategory)
            throws SQLException {
        return TransactionManager.callInTransaction(connectionSource,
                new Callable<Dao.CreateOrUpdateStatus>() {
                    @Override
                    public Dao.CreateOrUpdateStatus call() throws Exception {
                        return deepCreateOrUpdateInternal(subCategory);
                    }
                });
    }

    /**
     * A null category id does nothing and opens no transaction.
     */
    public void deleteCascadeAll(final Long categoryId) throws SQLException {
        if (categoryId != null) {
            TransactionManager.callInTransaction(connectionSource,
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            deleteCascadeAllInternal(categoryId);
                            return null;
                        }
                    });
        }
    }

    /**
     * Package-private and opens no transaction of its own, so calling it directly gives up the
     * all-or-nothing behaviour. Example: category 7 owns sub-categories 10 and 11; ids [10, 11]
     * are collected, 2 rows are deleted, then mappings with SUB_CATEGORY_ID in (10, 11) are
     * deleted.
     */
    void deleteCascadeAllInternal(Long categoryId) throws SQLException {
        DatabaseHelper dbHelper = CoopApplication.getInstance().getDatabaseHelper();
        RecipeToRecipeSubCategoryDao recipeToSubCatMappingDao = dbHelper.getDao(RecipeToRecipeSubCategory.class);
        if (TextUtils.isEmpty(mQueryForAllByParentId)) {
            QueryBuilder<RecipeSubCategory, Long> builder = queryBuilder();
            builder.selectColumns("_ID").where()
                    .eq("CATEGORY_ID", new SelectArg());
            mQueryForAllByParentId = builder.prepareStatementString();
        }

        // The ids are read before the delete because once the rows are gone they can no longer be
        // found by category.
        GenericRawResults<String[]> rawResultSet = queryRaw(mQueryForAllByParentId,
                categoryId.toString());
        List<Long> subCategoryIds = new ArrayList<Long>();
        for (String[] row : rawResultSet) {
            subCategoryIds.add(Long.valueOf(row[0]));
        }
        DeleteBuilder<RecipeSubCategory, Long> deleteSubCatBuilder = deleteBuilder();
        deleteSubCatBuilder.where().eq("CATEGORY_ID", categoryId);
        int deleted = deleteSubCatBuilder.delete();
        // When no sub-category rows were removed, the mapping delete is skipped.
        if (deleted > 0) {
            DeleteBuilder<RecipeToRecipeSubCategory, Long> deleteBuilder = recipeToSubCatMappingDao.deleteBuilder();
            deleteBuilder.where().in("SUB_CATEGORY_ID", subCategoryIds);
            deleteBuilder.delete();
        }
    }

    /**
     * Upserts the parent category before inserting the sub-category, so both writes share the
     * caller's transaction.
     */
    int deepCreateInternal(RecipeSubCategory subCategory) throws SQLException {
        DatabaseHelper dbHelper = CoopApplication.getInstance().getDatabaseHelper();
        RecipeCategoryDao categoryDao = dbHelper.getDao(RecipeCategory.class);
        categoryDao.createOrUpdateByExternalId(subCategory.getCategory());
        return create(subCategory);
    }

    /**
     * Same category upsert as on create; the sub-category itself is then updated by its current
     * id.
     */
    int deepUpdateInternal(RecipeSubCategory subCategory) throws SQLException {
        DatabaseHelper dbHelper = CoopApplication.getInstance().getDatabaseHelper();
        RecipeCategoryDao categoryDao = dbHelper.getDao(RecipeCategory.class);
        categoryDao.createOrUpdateByExternalId(subCategory.getCategory());
        return update(subCategory);
    }

    /**
     * The sub-category is matched by external id rather than by primary key, unlike
     * deepUpdateInternal.
     */
    Dao.CreateOrUpdateStatus deepCreateOrUpdateInternal(RecipeSubCategory subCategory) throws SQLException {
        DatabaseHelper dbHelper = CoopApplication.getInstance().getDatabaseHelper();
        RecipeCategoryDao categoryDao = dbHelper.getDao(RecipeCategory.class);
        categoryDao.createOrUpdateByExternalId(subCategory.getCategory());
        return createOrUpdateByExternalId(subCategory);
    }

}
