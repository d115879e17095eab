package dk.tallazo.coop.generic.db.dao;

import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.query.SimpleComparison;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.data.recipe.Recipe;
import dk.tallazo.coop.generic.data.recipe.RecipeEnergyDistribution;
import dk.tallazo.coop.generic.data.recipe.RecipeImage;
import dk.tallazo.coop.generic.data.recipe.RecipeIngredient;
import dk.tallazo.coop.generic.data.recipe.RecipeSubCategory;
import dk.tallazo.coop.generic.data.recipe.RecipeToRecipeSubCategory;
import dk.tallazo.coop.generic.data.recipe.SubRecipe;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.db.ExternalizedDaoImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * This class is used to perform CRUD operations on recipes.
 */
public class RecipeDao extends ExternalizedDaoImpl<Recipe>
{
	/**
	 * Raw statement string, built once on first use with a ? placeholder; queryRaw binds the
	 * recipe id to it on each call.
	 */
	private String mQueryForRelatedEnergyDistribution;
	
	/**
	 * Same lazy caching as above. The column order is _ID, then SUB_CATEGORY_ID, and the cleanup
	 * loop reads row[0] and row[1] by that order.
	 */
	private String mCleanupRecipeToSubCatMapping;

	protected RecipeDao(Class<Recipe> dataClass) throws SQLException
	{
		super(dataClass);
	}


	public RecipeDao(ConnectionSource connectionSource, Class<Recipe> dataClass)
			throws SQLException
	{
		super(connectionSource, dataClass);
	}


	public RecipeDao(ConnectionSource connectionSource,
			DatabaseTableConfig<Recipe> tableConfig) throws SQLException
	{
		super(connectionSource, tableConfig);
	}
	
	
	/**
	 * A null recipe returns (false, false, 0) without opening a transaction.
	 */
	public CreateOrUpdateStatus deepCreateOrUpdate(final Recipe recipe)
			throws SQLException 
	{
		CreateOrUpdateStatus result;
		
		if(recipe == null)
		{
			result = new CreateOrUpdateStatus(false, false, 0);
		}
		else
		{
			result = TransactionManager.callInTransaction(connectionSource,
				new Callable<CreateOrUpdateStatus>()
				{
					@Override
					public CreateOrUpdateStatus call() throws Exception 
					{
						return deepCreateOrUpdateInternal(recipe);
					}
				});
		}

		return result;
	}
	
	public int deleteCascade(Long... ids) throws SQLException 
	{
		return deleteCascade(Arrays.asList(ids));
	}

	public int deleteCascadeByExternalId(Long... ids) throws SQLException
	{
		return deleteCascadeByExternalId(Arrays.asList(ids));
	}
	

	/**
	 * A null or empty list returns 0 without opening a transaction.
	 */
	public int deleteCascade(final List<Long> ids) throws SQLException 
	{
		if((ids == null) || (ids.size() == 0))
		{
			return 0;
		}

		return (Integer)TransactionManager.callInTransaction(connectionSource,
				new Callable<Integer>()
				{
					@Override
					public Integer call() throws Exception 
					{
						return deleteCascadeInternal(ids);
					}
				});
	}
	
	/**
	 * Translates external ids into local ids, then cascades. External ids with no row are skipped,
	 * and if none match, deleteCascade gets an empty list and returns 0.
	 */
	public int deleteCascadeByExternalId(List<Long> ids) throws SQLException
	{		
		if((ids == null) || (ids.size() == 0))
		{
			return 0;
		}
		
		QueryBuilder<Recipe, Long> selectLocalIdsBuilder = queryBuilder();
		selectLocalIdsBuilder.selectColumns("_ID");
		selectLocalIdsBuilder.where().in("EXTERNAL_ID", ids);
		
		GenericRawResults<String[]> rawResultSet = queryRaw(selectLocalIdsBuilder
			.prepareStatementString());
		List<Long> localIds = new ArrayList<Long>(ids.size());
		
		try
		{
			for(String[] ss : rawResultSet)
			{
				localIds.add(Long.valueOf(ss[0]));
			}
		}
		finally
		{
			// Closed in finally so the cursor is released even if an id fails to parse.
			rawResultSet.close();
		}
		
		return deleteCascade(localIds);
	}


	/**
	 * Expects to run inside a transaction. Order matters: energy distributions are found through a
	 * subquery on the RECIPE rows, so they must go before deleteIds removes those rows. Returns
	 * only the number of recipe rows deleted.
	 */
	int deleteCascadeInternal(List<Long> ids) throws SQLException
	{
		DatabaseHelper dbHelper = CoopApplication
				.getInstance().getDatabaseHelper();
		
		RecipeEnergyDistributionDao energyDistDao = (RecipeEnergyDistributionDao) dbHelper
				.getDao(RecipeEnergyDistribution.class);
		
		RecipeImageDao imageDao = (RecipeImageDao) dbHelper
				.getDao(RecipeImage.class);
		
		SubRecipeDao subRecipeDao = (SubRecipeDao) dbHelper
				.getDao(SubRecipe.class);
		
		RecipeToRecipeSubCategoryDao recipeToSubCatMappingDao = 
				(RecipeToRecipeSubCategoryDao) dbHelper
				.getDao(RecipeToRecipeSubCategory.class);
		
		// Delete energy distributions
		QueryBuilder<Recipe, Long> queryForEnergyDistToBeDeleted = queryBuilder();
		// Subquery used inside IN below. It yields the distribution ids still referenced by the
		// given recipes.
		queryForEnergyDistToBeDeleted
			.selectColumns("ENERGY_DISTRIBUTION_ID").where()
			.in("_ID", ids);
		
		DeleteBuilder<RecipeEnergyDistribution, Long> deleteEnergyDistBuilder = 
				energyDistDao.deleteBuilder();
		deleteEnergyDistBuilder.where().in("_ID", 
				queryForEnergyDistToBeDeleted);
		deleteEnergyDistBuilder.delete();
		
		// Delete all recipe images
		DeleteBuilder<RecipeImage, Long> deleteImagesBuilder = 
				imageDao.deleteBuilder();
		deleteImagesBuilder.where().in("RECIPE_ID", ids);
		deleteImagesBuilder.delete();
		
		// Delete all the mappings to sub categories
		DeleteBuilder<RecipeToRecipeSubCategory, Long> deleteMappingBuilder = 
				recipeToSubCatMappingDao.deleteBuilder();
		deleteMappingBuilder.where()
			.in("RECIPE_ID", ids);
		deleteMappingBuilder.delete();
		
		// Delete sub recipes
		for(Long recipeLocalId : ids)
		{
			subRecipeDao.deleteCascadeAllInternal(recipeLocalId);
		}
		
		return deleteIds(ids);
	}


	/**
	 * Matches on external id. When a row exists, its local id is copied onto the recipe so
	 * update() targets that row. The status holds the created flag, the updated flag and the row
	 * count.
	 */
	CreateOrUpdateStatus deepCreateOrUpdateInternal(Recipe recipe)
			throws SQLException
	{
		CreateOrUpdateStatus status;
		
		Long recipeLocalId = queryForIdByExternalId(recipe.getExternalId());
		
		if(recipeLocalId != null)
		{
			recipe.setId(recipeLocalId);
			status = new CreateOrUpdateStatus(false, true, deepUpdateInternal(recipe));
		}
		else
		{
			status = new CreateOrUpdateStatus(true, false, deepCreateInternal(recipe));
		}

		return status;
	}
	
	int deepCreateInternal(Recipe recipe) throws SQLException
	{
		DatabaseHelper dbHelper = CoopApplication
				.getInstance().getDatabaseHelper();
		
		RecipeEnergyDistributionDao enegryDistDao = (RecipeEnergyDistributionDao) dbHelper
				.getDao(RecipeEnergyDistribution.class);
		
		RecipeImageDao recipeImageDao = (RecipeImageDao) dbHelper
				.getDao(RecipeImage.class);
		
		SubRecipeDao subRecipeDao = (SubRecipeDao) dbHelper
				.getDao(SubRecipe.class);
		
		RecipeSubCategoryDao subCategoryDao = (RecipeSubCategoryDao) dbHelper
				.getDao(RecipeSubCategory.class);
		
		RecipeToRecipeSubCategoryDao recipeToSubCatDao = 
				(RecipeToRecipeSubCategoryDao) dbHelper
				.getDao(RecipeToRecipeSubCategory.class);
		
		// Save energy distribution
		RecipeEnergyDistribution energyDistribution = recipe.getEnergyDistribution();
		// Created before the recipe row, because RECIPE holds an ENERGY_DISTRIBUTION_ID column
		// that points to it.
		enegryDistDao.create(energyDistribution);

		// Save recipes
		int createdRecipes = create(recipe);
		
		// Save recipe images
		Collection<RecipeImage> recipeImages = recipe.getRecipeImages();
		
		// Children are saved after create(recipe), so the recipe row already exists.
		for(RecipeImage image : recipeImages)
		{
			recipeImageDao.create(image);
		}
		
		// Save sub recipes
		Collection<SubRecipe> subRecipes = recipe.getSubRecipes();
		
		for(SubRecipe subRecipe : subRecipes)
		{
			subRecipeDao.deepCreateInternal(subRecipe);
		}
		
		// Save sub categories 
		Collection<RecipeToRecipeSubCategory> recipeToSubCategoryMapping = 
				recipe.getRecipeToSubCategoryMapping();
		
		for(RecipeToRecipeSubCategory mapping : recipeToSubCategoryMapping)
		{
			RecipeSubCategory subCategory = mapping.getSubCategory();
			Long subCatLocalId = subCategoryDao.queryForIdByExternalId(subCategory.getExternalId());
			
			// Sub-categories are shared between recipes. An existing one is reused by external id,
			// so either branch leaves the sub-category with a local id before its mapping is
			// created.
			if(subCatLocalId == null)
			{
				subCategoryDao.deepCreateInternal(subCategory);
			}
			else
			{
				subCategory.setId(subCatLocalId);
			}
			
			recipeToSubCatDao.create(mapping);
		}
		
		return createdRecipes;
	}
	
	/**
	 * Relies on recipe.getId() having been set by deepCreateOrUpdateInternal.
	 */
	int deepUpdateInternal(Recipe recipe) throws SQLException
	{
		DatabaseHelper dbHelper = CoopApplication
				.getInstance().getDatabaseHelper();
		
		RecipeEnergyDistributionDao enegryDistDao = (RecipeEnergyDistributionDao) dbHelper
				.getDao(RecipeEnergyDistribution.class);
		
		RecipeImageDao recipeImageDao = (RecipeImageDao) dbHelper
				.getDao(RecipeImage.class);
		
		SubRecipeDao subRecipeDao = (SubRecipeDao) dbHelper
				.getDao(SubRecipe.class);
		
		// First save the energy distribution
		RecipeEnergyDistribution energyDistribution = recipe.getEnergyDistribution();
		long recipeId = recipe.getId();
		
		if(TextUtils.isEmpty(mQueryForRelatedEnergyDistribution))
		{
			QueryBuilder<Recipe, Long> queryBuilder = queryBuilder();
			queryBuilder.selectColumns("ENERGY_DISTRIBUTION_ID")
					.where().eq("_ID", new SelectArg());
			
			mQueryForRelatedEnergyDistribution = queryBuilder.prepareStatementString();
		}
		
		GenericRawResults<String[]> rawEnergyDistResultSet = queryRaw(
				mQueryForRelatedEnergyDistribution, String.valueOf(recipeId));
		
		try
		{
			String[] result = rawEnergyDistResultSet.getFirstResult();
			Long energyDistId = null;
			
			// Guards against a missing row and a NULL ENERGY_DISTRIBUTION_ID column.
			if((result != null) && (result.length > 0) && (result[0] != null))
			{
				energyDistId = Long.valueOf(result[0]);
			}
			
			// Stored and incoming both present: update the stored row. Only incoming present:
			// create it. Only stored present: delete it. Neither present: nothing happens.
			if((energyDistId != null) && (energyDistribution != null))
			{
				energyDistribution.setId(energyDistId);
				enegryDistDao.update(energyDistribution);
			}
			else if ((energyDistId == null) && (energyDistribution != null))
			{
				enegryDistDao.create(energyDistribution);
			}
			else if ((energyDistId != null) && (energyDistribution == null))
			{
				// This should normally not happen - the energy distribution has
				// been deleted from the recipe dataset but the related object
				// still exist in the database.
				enegryDistDao.deleteById(energyDistId);
			}
		}
		finally
		{
			rawEnergyDistResultSet.close();
		}
		
		// Save recipe
		int updatedRecipes = update(recipe);
		
		// Save recipe images
		recipeImageDao.createOrUpdateBatch(recipe.getRecipeImages());

		// Save sub recipes
		Collection<SubRecipe> subRecipes = recipe.getSubRecipes();
		// Holds the external ids of the incoming sub recipes; the cleanup query below keeps these
		// and deletes the rest.
		List<Long> subRecipeExtIds = new ArrayList<Long>(subRecipes.size());
		
		for(SubRecipe subRecipe : subRecipes)
		{
			subRecipeExtIds.add(subRecipe.getExternalId());
			subRecipeDao.deepCreateOrUpdateInternal(subRecipe);
		}
		
		// Delete any subrecipes found in the database, which are not in the
		// updated dataset
		QueryBuilder<SubRecipe, Long> cleanupFinder = subRecipeDao.queryBuilder()
				.selectColumns("_ID");
		// Selects this recipe's SUB_RECIPE local ids whose external id is not in the incoming list.
		cleanupFinder.where().eq("RECIPE_ID", recipeId).and().notIn("EXTERNAL_ID", 
				subRecipeExtIds);
		
		GenericRawResults<String[]> rawCleanupSubRecipeResult = 
				subRecipeDao.queryRaw(cleanupFinder.prepareStatementString());
		
		try
		{
			List<Long> subRecipeIdsToDelete = new ArrayList<Long>();
			
			for(String[] ss : rawCleanupSubRecipeResult)
			{
				subRecipeIdsToDelete.add(Long.valueOf(ss[0]));
			}
			
			// The cascade is only invoked when at least one row matched.
			if(!subRecipeIdsToDelete.isEmpty())
			{
				subRecipeDao.deleteCascadeInternal(recipeId, subRecipeIdsToDelete);
			}
		}
		finally
		{
			rawCleanupSubRecipeResult.close();
		}
		
		createOrUpdateSubcategories(recipeId, recipe.getRecipeToSubCategoryMapping());
		
		return updatedRecipes;
	}
	
	/**
	 * Makes the stored mappings of this recipe equal the incoming set. It creates missing
	 * sub-categories and mappings, then deletes mappings whose sub-category is absent from the
	 * set. Duplicate incoming entries collapse in the set.
	 */
	private void createOrUpdateSubcategories(final Long recipeId,
			Collection<RecipeToRecipeSubCategory> mappings) throws SQLException
	{
		DatabaseHelper dbHelper = CoopApplication
				.getInstance().getDatabaseHelper();
		
		RecipeSubCategoryDao subCategoryDao = (RecipeSubCategoryDao) dbHelper
				.getDao(RecipeSubCategory.class);
		
		RecipeToRecipeSubCategoryDao recipeToSubCatDao = 
				(RecipeToRecipeSubCategoryDao) dbHelper
				.getDao(RecipeToRecipeSubCategory.class);
		
		Set<Long> assignedSubCategoryIds = new HashSet<Long>(mappings.size());
		
		// Create or update all subcategories and add it to the list of recipe-to-
		// subcategory mappings for this recipe
		for(RecipeToRecipeSubCategory mapping : mappings)
		{
			RecipeSubCategory subCategory = mapping.getSubCategory();
			Long subCatLocalId = subCategoryDao.queryForIdByExternalId(
					subCategory.getExternalId());

			if(subCatLocalId == null)
			{
				subCategoryDao.deepCreateInternal(subCategory);
				// Reads back the id that creation assigned, so the new sub-category counts as
				// assigned in the cleanup below.
				subCatLocalId = subCategory.getId();
			}
			else
			{
				subCategory.setId(subCatLocalId);
			}
			
			assignedSubCategoryIds.add(subCatLocalId);
			
			// Avoids duplicate mapping rows on repeated updates and on repeated entries in the
			// same collection.
			if(!recipeToSubCatDao.isMappingExist(recipeId, subCatLocalId))
			{
				recipeToSubCatDao.create(mapping);
			}
		}
		
		if(TextUtils.isEmpty(mCleanupRecipeToSubCatMapping))
		{
			QueryBuilder<RecipeToRecipeSubCategory, Long> queryBuilder = 
					recipeToSubCatDao.queryBuilder();
			queryBuilder.selectColumns("_ID", 
							"SUB_CATEGORY_ID")
					.where().eq("RECIPE_ID", new SelectArg());
			
			mCleanupRecipeToSubCatMapping = queryBuilder.prepareStatementString();
		}
		
		GenericRawResults<String[]> rawCleanupCandidates = recipeToSubCatDao.queryRaw(
				mCleanupRecipeToSubCatMapping, String.valueOf(recipeId));
		
		try
		{
			List<Long> mappingsToDelete = new ArrayList<Long>();
			
			for(String[] row : rawCleanupCandidates)
			{
				// The subcategory id is in column 1
				if(!assignedSubCategoryIds.contains(Long.valueOf(row[1])))
				{
					mappingsToDelete.add(Long.valueOf(row[0]));
				}
			}
			
			// Called even when the list is empty.
			recipeToSubCatDao.deleteIds(mappingsToDelete);
		}
		finally
		{
			rawCleanupCandidates.close();
		}
	}
	
	/**
	 * Returns a list of ids for recipes within a sub category.
	 * 
	 * @param categoryId the id of the category to be queried
	 * @return a list of ids for the recipes in the specified category.
	 * @see #lookupRecipeIdsForSubCategory(LongSparseArray, String)
	 */
	public List<Long> lookupRecipeIdsForSubCategory(Long categoryId)
			throws SQLException
	{
		// Wraps a single id as one group whose key and only value are the same id.
		LongSparseArray<List<Long>> categoryIds = createSparseArrayFromOneItem(categoryId);
		
		return lookupRecipeIdsForSubCategory(categoryIds, null);
	}
	
	/**
	 * Returns a list of ids for recipes within a sub category.
	 * 
	 * @param categoryIds collection of ids in an array. For each array with list
	 * 		of ids, the recipe must be in at least one of the listed sub categories.
	 * @param nameFilter filter the resulting recipe list for recipe or ingredient
	 * 		names containing this string
	 * @return a list of ids for the recipes in the specified category
 	 */
	public List<Long> lookupRecipeIdsForSubCategory(LongSparseArray<List<Long>> categoryIds,
			String nameFilter) throws SQLException
	{
		// Build select statment
		StringBuilder selectStatement = new StringBuilder("SELECT DISTINCT");
		selectStatement.append(' ');
		appendEscapedEntityName(selectStatement, "RECIPE");
		selectStatement.append('.');
		appendEscapedEntityName(selectStatement, "_ID");
		selectStatement.append(' ');
		
		// Build the rest of the query
		List<String> arguments = new ArrayList<String>();
		makeRecipeForSubCategoryQuery(selectStatement, categoryIds, arguments,
				nameFilter);
		// Results are ordered by EXTERNAL_ID, descending.
		appendOrderBy(selectStatement, "EXTERNAL_ID", false);

		// Argument order must follow the ? order. Joins add no arguments, and the where clause
		// adds them left to right.
		GenericRawResults<String[]> rawResult = queryRaw(selectStatement.toString(), 
				arguments.toArray(new String[0]));
		
		return convertStringIdsToLongIds(rawResult);
	}
	
	/**
	 * Returns the number of recipes in the sub categories with the given ids.
	 * 
	 * @param categoryIds list of ids in an array. For each array with list
	 * 		of ids, the recipe must be in at least one of the listed sub categories.
	 * @param nameFilter filter the resulting recipe list for recipe or ingredient
	 * 		names containing this string
	 * @return a count, specifying the number of recipes in the specified sub
	 * 		categories/
	 * @see #lookupRecipeIdsForSubCategory(LongSparseArray, String)
	 */
	public long numberRecipesForSubCategory(LongSparseArray<List<Long>> categoryIds,
			String nameFilter) throws SQLException
	{
		// No space is needed after DISTINCT, because the opening backtick starts a new token.
		StringBuilder selectStatement = new StringBuilder("SELECT COUNT(DISTINCT");
		
		appendEscapedEntityName(selectStatement, "RECIPE");
		selectStatement.append('.');
		appendEscapedEntityName(selectStatement, "_ID");
		selectStatement.append(')');
		selectStatement.append(' ');
		
		// Build the rest of the query
		List<String> arguments = new ArrayList<String>();
		makeRecipeForSubCategoryQuery(selectStatement, categoryIds, arguments,
				nameFilter);
		
		return queryRawValue(selectStatement.toString(), 
				arguments.toArray(new String[0]));
	}
	
	/**
	 * Returns the number of recipes in the sub category with the given id.
	 * 
	 * @param categoryId the id of the category to be queried
	 * @return a count, specifying the number of recipes in the specified sub
	 * 		category/
	 * @see #lookupRecipeIdsForSubCategory(LongSparseArray, String)
	 */
	public long numberRecipesForSubCategory(Long categoryId) throws SQLException
	{
		LongSparseArray<List<Long>> categoryIds = createSparseArrayFromOneItem(categoryId);
		
		return numberRecipesForSubCategory(categoryIds, null);
	}
	
	private LongSparseArray<List<Long>> createSparseArrayFromOneItem(Long categoryId)
	{
		LongSparseArray<List<Long>> categoryIds = new LongSparseArray<List<Long>>();
		List<Long> value = new ArrayList<Long>();
		value.add(categoryId);
		categoryIds.put(categoryId, value);
		
		return categoryIds;
	}
	
	private void makeRecipeForSubCategoryQuery(StringBuilder selectStatement,
			LongSparseArray<List<Long>> categoryIds, List<String> arguments,
			String nameFilter) throws SQLException
	{
		selectStatement.append("FROM");
		selectStatement.append(' ');
		appendEscapedEntityName(selectStatement, "RECIPE");
		selectStatement.append(' ');
		// RECIPE is aliased to its own name so join and filter clauses can qualify columns as
		// RECIPE.
		appendEscapedEntityName(selectStatement, "RECIPE");
		selectStatement.append(' ');
		
		// Build WHERE clauses
		buildWhereClause(selectStatement, categoryIds, arguments, nameFilter);
		selectStatement.append(' ');
	}
	
	private void buildWhereClause(StringBuilder selectStatement, 
			LongSparseArray<List<Long>> categoryIds, List<String> arguments,
			String nameFilter) throws SQLException
	{
		// Each key becomes its own join of RECIPE_TO_RECIPE_SUB_CATEGORY under alias
		// RECIPE_SUB_CATEGORY<i>. Ids within a group are OR'ed through IN, and groups are AND'ed.
		// Example: {5:[1,2], 9:[7]} gives alias0 IN (?,?) AND alias1 IN (?) with arguments "1",
		// "2", "7".
		int size = categoryIds.size();
		StringBuilder whereClause = new StringBuilder();
		
		if(size > 0)
		{
			whereClause.append("WHERE (");
			
			// For each key in the sparse array...
			for(int i = 0; i < size; i++)
			{
				// Joins go straight into selectStatement, while conditions collect in whereClause,
				// which is appended last. This keeps every JOIN ahead of the WHERE.
				String subCategoryTableAlias = "RECIPE_SUB_CATEGORY"
						+ i;

				// Query the values for the current key
				long key = categoryIds.keyAt(i);
				// Only the values reach SQL; the key serves for lookup. Each list must be
				// non-empty, or get(0) throws.
				List<Long> value = categoryIds.get(key);
				
				if(i != 0)
				{
					whereClause.append(" AND ");
				}
				
				// SUB_CATEGORY_ID IN (1,2,3)
				appendEscapedEntityName(whereClause, subCategoryTableAlias);
				whereClause.append('.');
				appendEscapedEntityName(whereClause, 
						"SUB_CATEGORY_ID");
				whereClause.append(" IN (?");
				arguments.add(value.get(0).toString());
				
				for(int j = 1; j < value.size(); j++)
				{
					whereClause.append(",?");
					arguments.add(value.get(j).toString());
				}
				
				whereClause.append(')');
						
				// Append necessary join clause
				selectStatement.append(buildJoinClause("INNER JOIN",
						"RECIPE_TO_RECIPE_SUB_CATEGORY",
						subCategoryTableAlias,
						"RECIPE",
						"_ID",
						"RECIPE_ID"));
			}
		}

		// At this point this is empty only when there are no groups.
		boolean isWhereClauseEmpty;
		
		if(whereClause.length() == 0)
		{
			isWhereClauseEmpty = true;
		}
		else
		{
			isWhereClauseEmpty = false;
		}
		
		if((nameFilter != null) && (nameFilter.length() > 0))
		{	
			// Build the WHERE clause(s) for the name filter (if applicable)
			if(isWhereClauseEmpty)
			{
				// Without groups, the filter's own parentheses close at the end. With groups, the
				// group clause's open parenthesis is closed after the filter.
				whereClause.append("WHERE (");
			}
			else
			{
				whereClause.append(" AND (");
			}
			
			DatabaseHelper dbHelper = CoopApplication.getInstance()
					.getDatabaseHelper();
			RecipeIngredientDao recipeIngredientDao = (RecipeIngredientDao) 
					dbHelper.getDao(RecipeIngredient.class);
			
			// Outer joins keep recipes that have no sub recipes or ingredients, so they can still
			// match on their own name. Ingredients join only through SUB_RECIPE. The extra rows
			// per recipe are why the queries use DISTINCT.
			selectStatement.append(buildJoinClause("LEFT OUTER JOIN",
					"SUB_RECIPE",
					null,
					"RECIPE",
					"_ID",
					"RECIPE_ID"));
			selectStatement.append(buildJoinClause("LEFT OUTER JOIN",
					"RECIPE_INGREDIENT",
					null,
					"SUB_RECIPE",
					"_ID",
					"SUB_RECIPE_ID"));
			
			// Recipe name pattern first, ingredient name pattern second; the arguments are added
			// in that same order.
			buildFilterClause(whereClause, 
					getTableInfo().getFieldTypeByColumnName("NAME"),
							"NAME", 
							"RECIPE", 
							nameFilter,
							arguments);
			
			whereClause.append(" OR ");
			
			buildFilterClause(whereClause, 
					recipeIngredientDao.getTableInfo().getFieldTypeByColumnName("NAME"),
							"NAME", 
							"RECIPE_INGREDIENT", 
							nameFilter,
							arguments);
			
			whereClause.append(')');
		}
		
		// Closes the parenthesis opened by the group clause.
		if(!isWhereClauseEmpty)
		{
			whereClause.append(')');
		}
		
		selectStatement.append(whereClause);
	}
	
	public StringBuilder buildJoinClause(String joinType,
			String tableName, 
			String tableAlias, 
			String onTableName, 
			String columnName, 
			String foreignColumnName)
	{
		// A null alias means the table is referred to by its own name.
		if(tableAlias == null)
		{
			tableAlias = tableName;
		}
		
		StringBuilder builder =  new StringBuilder(joinType);
		builder.append(' ');
		appendEscapedEntityName(builder, tableName);
		builder.append(' ');
		appendEscapedEntityName(builder, tableAlias);
		builder.append(" ON ");
		
		// ON onTableName.columnName=tableAlias.foreignColumnName
		appendEscapedEntityName(builder, onTableName);
		builder.append('.');
		appendEscapedEntityName(builder, columnName);
		builder.append('=');
		appendEscapedEntityName(builder, tableAlias);
		builder.append('.');
		appendEscapedEntityName(builder, foreignColumnName);
		builder.append(' ');
		
		return builder;
	}
	
	// Appends a LIKE comparison with a bound argument; the pattern value is
	// added to the query arguments.
	private void buildFilterClause(StringBuilder whereClause, FieldType filedType,
			String columnName, String tableName, String nameFilter,
			List<String> arguments)
	{
		try
		{
			// SelectArg makes appendSql emit a ? placeholder. The throwaway list receives that
			// arg, and the actual value is added to arguments below.
			SimpleComparison comparison = new SimpleComparison(columnName, 
					filedType, new SelectArg(), "LIKE");
			comparison.appendSql(getConnectionSource().getDatabaseType(), 
					tableName, whereClause, new ArrayList<>());
			// Substring match: "fish" becomes "%fish%". A % or _ inside the filter acts as a
			// wildcard.
			arguments.add('%' + nameFilter + '%');
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Always closes rawResult, even when an id fails to parse.
	 */
	public List<Long> convertStringIdsToLongIds(GenericRawResults<String[]> rawResult)
			throws SQLException
	{
		List<Long> ids;

		try
		{
			ids = new ArrayList<Long>();
			
			for(String[] ss : rawResult)
			{
				ids.add(Long.valueOf(ss[0]));
			}
		}
		finally
		{
			if(rawResult != null)
			{
				rawResult.close();
			}
		}

		return ids;
	}
	
	// Wraps the entity name in backticks
	private void appendEscapedEntityName(StringBuilder sb, String name)
	{
		// Within this class only fixed table, alias and column names pass through here; filter
		// values go through bound arguments.
		sb.append('`').append(name).append('`');
	}
	
	private void appendOrderBy(StringBuilder statement, String column,
			boolean ascending)
	{
		statement.append("ORDER BY ");
		appendEscapedEntityName(statement, "RECIPE");
		statement.append('.');
		appendEscapedEntityName(statement, column);
		// The trailing space lets further clauses be appended directly.
		statement.append(' ').append(ascending ? "ASC" : "DESC").append(' ');
	}
}
