/*
 * Looks up, creates, updates and prunes product categories by their NAME column. Each name lookup
 * builds its SQL on first use and keeps it in a field for later calls, binding the name as an
 * argument every time. createOrUpdateByName and createIfNotExistsByName both find the existing ID
 * through queryForIdByName before writing. cleanup deletes, inside a transaction, every category
 * that no product refers to, and it reaches the product DAO through the application's database
 * helper.
 */
package dk.tallazo.coop.generic.db.dao;

import android.text.TextUtils;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.ArgumentHolder;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.ThreadLocalSelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.data.Product;
import dk.tallazo.coop.generic.data.ProductCategory;
import dk.tallazo.coop.generic.db.DatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ProductCategoryDao extends BaseDaoImpl<ProductCategory, Long>
{
    /**
     * Raw SQL that selects every name, built on the first queryAllNames call.
     */
    private String mQueryAllNames;

    /**
     * Holds its value per thread, so concurrent queryByName calls each see the name they set on
     * the shared prepared query.
     */
    private final ArgumentHolder mCategoryNameArg = new ThreadLocalSelectArg();
    private PreparedQuery<ProductCategory> mQueryByName;
    /**
     * Raw SQL with one placeholder for the name, built on the first queryForIdByName call.
     */
    private String mQueryForIdByName;

    public ProductCategoryDao(final ConnectionSource connectionSource,
        final DatabaseTableConfig<ProductCategory> tableConfig) throws SQLException
    {
        super(connectionSource, tableConfig);
    }

    public ProductCategoryDao(final ConnectionSource connectionSource, final Class<ProductCategory> dataClass)
        throws SQLException
    {
        super(connectionSource, dataClass);
    }

    public ProductCategoryDao(final Class<ProductCategory> dataClass) throws SQLException
    {
        super(dataClass);
    }

    /**
     * Search for category by name.
     * @param name Category name
     * @return Product category ID or null if the entity is not found.
     * @throws SQLException
     */
    public Long queryForIdByName(String name) throws SQLException
    {
        if(TextUtils.isEmpty(mQueryForIdByName))
        {
            final QueryBuilder<ProductCategory, Long> query = queryBuilder().selectColumns("_ID");
            // The SelectArg only puts a placeholder into the statement string; the actual name is
            // passed to queryRaw below.
            query.where().eq("NAME", new SelectArg());
            mQueryForIdByName = query.prepareStatementString();
        }
        GenericRawResults<String[]> rawResultSet = queryRaw(mQueryForIdByName, name);
        Long localId;
        try
        {
            // Only the first matching row is used; its single column is the _ID as text, which is
            // parsed to a Long.
            final String[] row = rawResultSet.getFirstResult();
            if(row != null)
            {
                localId = Long.valueOf(row[0]);
            }
            else
            {
                localId = null;
            }
        }
        finally
        {
            // Closing in finally releases the result cursor even if parsing the ID throws.
            rawResultSet.close();
        }
        return localId;
    }

    /**
     * Fetches product category by name.
     * @param name Category name
     * @return The product category or null if category is not found.
     * @throws SQLException
     */
    public ProductCategory queryByName(String name) throws SQLException
    {
        if(mQueryByName == null)
        {
            mQueryByName = queryBuilder().where().eq("NAME", mCategoryNameArg).prepare();
        }
        // The value must be set before the shared prepared query runs, because the query reads it
        // when it executes.
        mCategoryNameArg.setValue(name);
        return queryForFirst(mQueryByName);
    }

    /**
     * Fetch all category names.
     * @return List of all category names.
     * @throws SQLException
     */
    public List<String> queryAllNames() throws SQLException
    {
        if(TextUtils.isEmpty(mQueryAllNames))
        {
            mQueryAllNames = queryBuilder().selectColumns("NAME").prepareStatementString();
        }
        GenericRawResults<String[]> rawResultSet = queryRaw(mQueryAllNames);

        List<String> names = new ArrayList<String>();
        try
        {
            // Each row holds only the NAME column, so index 0 is the name.
            for(String[] columns : rawResultSet)
            {
                names.add(columns[0]);
            }
        }
        finally
        {
            rawResultSet.close();
        }
        return names;
    }

    public List<Product> queryForProducts(final Long categoryId) throws SQLException
    {
        final ProductCategory category = queryForId(categoryId);
        // The category's products are read through ORMLite's foreign collection iterator and
        // copied into a plain list, so callers get a list that needs no closing.
        final ForeignCollection<Product> foreignProducts = (ForeignCollection<Product>) category.getProducts();
        final List<Product> products = new ArrayList<Product>();
        final CloseableIterator<Product> productIterator = foreignProducts.closeableIterator();
        try
        {
            while(productIterator.hasNext())
            {
                products.add(productIterator.next());
            }
        }
        finally
        {
            // Closing the iterator releases its database cursor even if reading a row fails.
            productIterator.close();
        }
        return products;
    }

    /**
     * Cleanup database by removing unused categories.
     * @return The number of deleted categories.
     * @throws SQLException
     */
    public int cleanup() throws SQLException
    {
        return TransactionManager.callInTransaction(connectionSource, new Callable<Integer>()
        {
            @Override
            public Integer call() throws Exception
            {
                return ProductCategoryDao.this.cleanupInternal();
            }
        });
    }

    /**
     * Create category if it doesn't exist, otherwise update it.
     * @param category Category to create or update
     * @return Status representing the result
     * @throws SQLException
     */
    public CreateOrUpdateStatus createOrUpdateByName(final ProductCategory category) throws SQLException
    {
        CreateOrUpdateStatus status;
        if(category == null)
        {
            // A null category writes nothing, and the status carries false, false and 0 rows.
            status = new CreateOrUpdateStatus(false, false, 0);
        }
        else
        {
            Long id = queryForIdByName(category.getName());
            if(id == null) // Category does not exist - create it.
            {
                status = new CreateOrUpdateStatus(true, false, create(category));
            }
            else
            {
                // Copying the stored ID onto the given object makes update target the existing row
                // with the same name, overwriting its other fields with the given values.
                category.setId(id);
                status = new CreateOrUpdateStatus(false, true, update(category));
            }
        }
        return status;
    }

    public ProductCategory createIfNotExistsByName(final ProductCategory category) throws SQLException
    {
        Long id = queryForIdByName(category.getName());
        if(id == null) // Category does not exist - create it.
        {
            create(category);
        }
        else
        {
            // An existing category is not updated; only its stored ID is copied, so the returned
            // object refers to that row.
            category.setId(id);
        }
        return category;
    }

    int cleanupInternal() throws SQLException
    {
        final DatabaseHelper dbHelper = CoopApplication.getInstance().getDatabaseHelper();
        // The product DAO comes from the application-wide database helper because the delete
        // subquery reads the product table.
        final ProductDao productDao = dbHelper.getDao(Product.class);

        // @formatter:off
        final DeleteBuilder<ProductCategory, Long> deleteBuilder = deleteBuilder();
        final QueryBuilder<Product, Long> categoryFinder = 
            productDao.queryBuilder().distinct().selectColumns("CATEGORY_ID");
        // Deletes every category whose _ID is absent from the distinct CATEGORY_ID values in
        // products. For example, if products use categories 1 and 3 and categories 1, 2 and 3 are
        // stored, only 2 is deleted and 1 is returned.
        deleteBuilder.where().notIn("_ID", categoryFinder);
        // @formatter:on
        return deleteBuilder.delete();
    }
}
