package dk.tallazo.coop.generic.db.dao;

import android.text.TextUtils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.data.recipe.RecipeIngredient;
import dk.tallazo.coop.generic.data.recipe.SubRecipe;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.db.ExternalizedDaoImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO for sub recipes and their ingredients. Public methods run the package-private ones inside a
 * transaction, so sub recipe and ingredient rows commit or roll back together. The internal ones
 * open no transaction of their own.
 */
public class SubRecipeDao extends ExternalizedDaoImpl<SubRecipe> {

  protected SubRecipeDao(final Class<SubRecipe> dataClass) throws SQLException {
    super(dataClass);
  }

  public SubRecipeDao(final ConnectionSource connectionSource, final Class<SubRecipe> dataClass) throws SQLException {
    super(connectionSource, dataClass);
  }

  public SubRecipeDao(final ConnectionSource connectionSource, final DatabaseTableConfig<SubRecipe> tableConfig) throws SQLException {
    super(connectionSource, tableConfig);
  }

  /**
   * Creates sub recipe and all its children: ingredients.
   * 
   * @param subRecipe recipe to create
   * @throws SQLException in case of problems inserting into database
   */
  public void deepCreate(final SubRecipe subRecipe) throws SQLException {
    // A null sub recipe is ignored without opening a transaction.
    if (subRecipe != null) {
      TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

        @Override
        public Void call() throws Exception {
          deepCreateInternal(subRecipe);
          return null;
        }
      });
    }
  }

  /**
   * Updates sub recipe and all its children: ingredients.
   * 
   * @param subRecipe recipe to update
   * @throws SQLException in case of problems updating database
   */
  public void deepUpdate(final SubRecipe subRecipe) throws SQLException {
    if (subRecipe != null) {
      TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

        @Override
        public Void call() throws Exception {
          deepUpdateInternal(subRecipe);
          return null;
        }
      });
    }
  }

  /**
   * Creates or updates sub recipe and all its children: ingredients.
   * 
   * @param subRecipe sub recipe to create or update
   * @throws SQLException in case of problems working with database
   */
  public void deepCreateOrUpdate(final SubRecipe subRecipe) throws SQLException {
    if (subRecipe != null) {
      TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

        @Override
        public Void call() throws Exception {
          deepCreateOrUpdateInternal(subRecipe);
          return null;
        }
      });
    }
  }

  /**
   * Deletes sub recipes associated with parent recipe (recipe) and their ingredients.
   * 
   * @param parentId parent recipe id (recipe id) that sub recipes belong to
   * @param subRecipeIds array of ids of sub recipes
   * @throws SQLException in case of problems working with database
   */
  public void deleteCascade(final Long parentId, final Long... subRecipeIds) throws SQLException {
    // No ids passed means an empty list, which deletes nothing.
    deleteCascade(parentId, Arrays.asList(subRecipeIds));
  }

  /**
   * Deletes sub recipes associated with parent recipe (recipe) and their ingredients.
   * 
   * @param parentId parent recipe id (recipe id) that sub recipes belong to
   * @param subRecipeIds list of ids of sub recipes
   * @throws SQLException in case of problems working with database
   */
  public void deleteCascade(final Long parentId, final List<Long> subRecipeIds) throws SQLException {
    // A null parent, or a null or empty id list, deletes nothing.
    if (parentId != null && subRecipeIds != null && subRecipeIds.size() != 0) {
      TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

        @Override
        public Void call() throws Exception {
          deleteCascadeInternal(parentId, subRecipeIds);
          return null;
        }
      });
    }
  }

  /**
   * Deletes all sub recipes and their ingredients, associated with parent recipe.
   * 
   * @param parentId parent recipe id (recipe id)
   * @throws SQLException in case of problems working with database
   */
  public void deleteCascadeAll(final Long parentId) throws SQLException {
    if (parentId != null) {
      TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

        @Override
        public Void call() throws Exception {
          deleteCascadeAllInternal(parentId);
          return null;
        }
      });
    }
  }

  void deleteCascadeInternal(final Long parentId, final List<Long> subRecipeIds) throws SQLException {
    DatabaseHelper databaseHelper = CoopApplication.getInstance().getDatabaseHelper();
    RecipeIngredientDao ingredientDao = databaseHelper.getDao(RecipeIngredient.class);
    // Ids under this parent are collected before the delete, so only their ingredients go.
    QueryBuilder<SubRecipe, Long> ownedQuery = queryBuilder();
    ownedQuery.selectColumns("_ID").where().eq("RECIPE_ID", parentId).and().in("_ID", subRecipeIds);
    List<Long> ownedIds = new ArrayList<Long>();
    for (SubRecipe owned : ownedQuery.query()) {
      ownedIds.add(owned.getId());
    }
    DeleteBuilder<SubRecipe, Long> deleteBuilder = deleteBuilder();
    // Only sub recipes under this parent match here.
    deleteBuilder.where().eq("RECIPE_ID", parentId).and().in("_ID", subRecipeIds);
    deleteBuilder.delete();
    // delete ingredients of deleted sub recipes
    if (!ownedIds.isEmpty()) {
      DeleteBuilder<RecipeIngredient, Long> deleteIngredients = ingredientDao.deleteBuilder();
      // Ingredients are matched only for sub recipe ids that matched parentId above.
      deleteIngredients.where().in("SUB_RECIPE_ID", ownedIds);
      deleteIngredients.delete();
    }
  }

  void deleteCascadeAllInternal(final Long parentId) throws SQLException {
    DatabaseHelper databaseHelper = CoopApplication.getInstance().getDatabaseHelper();
    RecipeIngredientDao ingredientDao = databaseHelper.getDao(RecipeIngredient.class);
    // Ids are collected before the delete, because once the sub recipe rows are gone they can no
    // longer be looked up by RECIPE_ID.
    if (TextUtils.isEmpty(mQueryForAllByParentId)) {
      QueryBuilder<SubRecipe, Long> builder = queryBuilder();
      builder.selectColumns("_ID").where().eq("RECIPE_ID", new SelectArg());
      mQueryForAllByParentId = builder.prepareStatementString();
    }
    GenericRawResults<String[]> rawResultSet = queryRaw(mQueryForAllByParentId, parentId.toString());
    List<Long> subRecipeIds = new ArrayList<Long>();
    for (String[] row : rawResultSet) {
      // _ID is the only selected column, so each raw row holds just the id, as a string.
      subRecipeIds.add(Long.valueOf(row[0]));
    }
    DeleteBuilder<SubRecipe, Long> deleteSubRecipesBuilder = deleteBuilder();
    deleteSubRecipesBuilder.where().eq("RECIPE_ID", parentId);
    int deleted = deleteSubRecipesBuilder.delete();
    // delete ingredients of deleted sub recipes
    if (deleted > 0) {
      DeleteBuilder<RecipeIngredient, Long> deleteBuilder = ingredientDao.deleteBuilder();
      deleteBuilder.where().in("SUB_RECIPE_ID", subRecipeIds);
      deleteBuilder.delete();
    }
  }

  void deepCreateOrUpdateInternal(final SubRecipe subRecipe) throws SQLException {
    // The match is by external id. A hit takes the local id, so the update targets the existing
    // row instead of inserting a duplicate.
    Long localSubRecipeId = queryForIdByExternalId(subRecipe.getExternalId());
    if (localSubRecipeId == null) {
      deepCreateInternal(subRecipe);
    } else {
      subRecipe.setId(localSubRecipeId);
      deepUpdateInternal(subRecipe);
    }
  }

  void deepCreateInternal(final SubRecipe subRecipe) throws SQLException {
    DatabaseHelper databaseHelper = CoopApplication.getInstance().getDatabaseHelper();
    RecipeIngredientDao ingredientDao = databaseHelper.getDao(RecipeIngredient.class);
    // The sub recipe row is written before any of its ingredients.
    create(subRecipe);
    Collection<RecipeIngredient> ingredients = subRecipe.getIngredients();
    for (RecipeIngredient ingredient : ingredients) {
      ingredientDao.create(ingredient);
    }
  }

  void deepUpdateInternal(final SubRecipe subRecipe) throws SQLException {
    DatabaseHelper databaseHelper = CoopApplication.getInstance().getDatabaseHelper();
    RecipeIngredientDao ingredientDao = databaseHelper.getDao(RecipeIngredient.class);
    update(subRecipe);
    Long parentId = subRecipe.getId();
    Collection<RecipeIngredient> ingredients = subRecipe.getIngredients();
    List<Long> relevantIngredientIds = new ArrayList<Long>(ingredients.size());
    for (RecipeIngredient ingredient : ingredients) {
      // External ids are collected, not local ones, because the cleanup below compares
      // EXTERNAL_ID.
      relevantIngredientIds.add(ingredient.getExternalId());
      ingredientDao.createOrUpdateByExternalId(ingredient);
    }
    // delete orphaned ingredients
    DeleteBuilder<RecipeIngredient, Long> ingredientCleanupBuilder = ingredientDao.deleteBuilder();
    // Deletes this sub recipe's ingredients that are missing from the incoming set. Example:
    // stored external ids 10, 11, 12 and incoming 10, 12 leave 11 deleted.
    ingredientCleanupBuilder.where().eq("SUB_RECIPE_ID", parentId).and()
        .notIn("EXTERNAL_ID", relevantIngredientIds);
    ingredientCleanupBuilder.delete();
  }

  /**
   * Statement string built on the first deleteCascadeAll call and reused after that.
   */
  private String mQueryForAllByParentId;
}
