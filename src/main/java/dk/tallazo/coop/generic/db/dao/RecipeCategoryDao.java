/*
 * Deletes recipe categories together with their sub categories in one database transaction. The
 * public entry wraps the internal routine in a transaction. The internal routine fetches the sub
 * category DAO from the application's database helper, cascades each category id into it, and only
 * then removes the category rows.
 */
package dk.tallazo.coop.generic.db.dao;

import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.data.recipe.RecipeCategory;
import dk.tallazo.coop.generic.data.recipe.RecipeSubCategory;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.db.ExternalizedDaoImpl;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * This class is used to perform CRUD operations on recipe categories.
 */

public class RecipeCategoryDao extends ExternalizedDaoImpl<RecipeCategory>
{
	protected RecipeCategoryDao(Class<RecipeCategory> dataClass)
			throws SQLException
	{
		super(dataClass);
	}


	public RecipeCategoryDao(ConnectionSource connectionSource,
			Class<RecipeCategory> dataClass) throws SQLException
	{
		super(connectionSource, dataClass);
	}


	public RecipeCategoryDao(ConnectionSource connectionSource,
			DatabaseTableConfig<RecipeCategory> tableConfig) throws SQLException
	{
		super(connectionSource, tableConfig);
	}
	
	
	/**
	 * An exception from any step rolls back every delete in the batch.
	 */
	public void deleteCascadeAll(final List<Long> ids) throws SQLException 
	{
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>()
		{
		      @Override
			public Void call() throws Exception 
		      {
		    	deleteCascadeAllInternal(ids);
		        return null;
		      }
		});
	}
	
	
	/**
	 * Opens no transaction of its own, so a failure partway would leave some deletes applied
	 * unless the caller already holds one, as deleteCascadeAll does.
	 */
	void deleteCascadeAllInternal(List<Long> ids) throws SQLException
	{
		DatabaseHelper dbHelper = CoopApplication.getInstance().getDatabaseHelper();
		
		RecipeSubCategoryDao subCatDao = (RecipeSubCategoryDao) dbHelper.getDao(RecipeSubCategory.class);
		
		for (Long parentId : ids)
		{
			subCatDao.deleteCascadeAllInternal(parentId);
		}
		
		// Runs only after the loop has handled every category id.
		deleteIds(ids);
	}
}
