/*
 * Counts favourites as the number of products plus the number of shopping list items whose
 * FAVORITES_LIST_ID is set. Both counts run on the helper passed in by BaseDbLoader, and their sum
 * is the loader result.
 */
package dk.tallazo.coop.generic.data.loader;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.data.Product;
import dk.tallazo.coop.generic.data.ShoppingListItem;
import dk.tallazo.coop.generic.db.dao.ProductDao;
import dk.tallazo.coop.generic.db.dao.ShoppingListItemDao;

import java.sql.SQLException;

public class CountFavoritesDbLoader extends BaseDbLoader<Long> {

    static final String LOG_TAG = CountFavoritesDbLoader.class.getSimpleName();

    public CountFavoritesDbLoader(final Context context) {
        super(context);
    }

    @Override
    protected Long loadInBackground(OrmLiteSqliteOpenHelper dbHelper) {
        // Starts at 0 and is returned even on failure; if the second count throws, the product
        // count already added is still returned, e.g. 4 favourite products and a failing item
        // query give 4.
        long count = 0L;
        try {
            ShoppingListItemDao shoppingListItemDao = dbHelper.getDao(ShoppingListItem.class);
            ProductDao productDao = dbHelper.getDao(Product.class);

            count += countProducts(productDao);
            count += countShoppingListItems(shoppingListItemDao);
        } catch (SQLException e) {
            LogWrapper.e(LOG_TAG, "Unable to count number of favorites.", e);
            mLoadException = e;
        }

        return count;
    }

    private long countProducts(final ProductDao dao) throws SQLException {
        QueryBuilder<Product, Long> qb = dao.queryBuilder();
        // setCountOf turns the query into a COUNT, and the isNotNull condition keeps only rows
        // linked to a favourites list; e.g. rows with list IDs 7, null, 7 count as 2.
        PreparedQuery<Product> countQuery = qb
                .setCountOf(true)
                .where()
                .isNotNull("FAVORITES_LIST_ID")
                .prepare();

        return dao.countOf(countQuery);
    }

    private long countShoppingListItems(final ShoppingListItemDao dao) throws SQLException {
        QueryBuilder<ShoppingListItem, Long> itemsQb = dao.queryBuilder();
        PreparedQuery<ShoppingListItem> countQuery = itemsQb
                .setCountOf(true)
                .where()
                .isNotNull("FAVORITES_LIST_ID")
                .prepare();

        return dao.countOf(countQuery);
    }
}
