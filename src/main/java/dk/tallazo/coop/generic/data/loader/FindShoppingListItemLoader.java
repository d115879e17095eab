/*
 * Searches the local database for entries whose title matches a filter and returns shopping list
 * items followed by matching products in one list. Products are further limited by a flag: member
 * products when the user is authenticated, user products otherwise. On a database error the
 * exception is stored in mLoadException and the entries gathered so far are returned.
 */
package dk.tallazo.coop.generic.data.loader;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.stmt.QueryBuilder;

import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.core.oauth.CoopAuthUtils;
import dk.tallazo.coop.generic.data.Product;
import dk.tallazo.coop.generic.data.ShoppingListItem;
import dk.tallazo.coop.generic.db.ShoppingListChild;
import dk.tallazo.coop.generic.db.dao.ProductDao;
import dk.tallazo.coop.generic.db.dao.ShoppingListItemDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches in local database for shopping list items matching given search expression.
 */
public class FindShoppingListItemLoader extends BaseDbLoader<List<ShoppingListChild>> {
    static final String LOG_TAG = FindShoppingListItemLoader.class.getSimpleName();

    private final String mFilter;

    public FindShoppingListItemLoader(final Context context, final String filter) {
        super(context);

        mFilter = filter;
    }

    @Override
    protected List<ShoppingListChild> loadInBackground(final OrmLiteSqliteOpenHelper dbHelper) {
        final List<ShoppingListChild> list = new ArrayList<ShoppingListChild>();

        // Read once per load and used only to pick which product flag column to test.
        final boolean isAuthenticated = CoopAuthUtils.isAuthenticated();

        try {
            final ShoppingListItemDao shoppingListItemDao =
                dbHelper.getDao(ShoppingListItem.class);
            final QueryBuilder<ShoppingListItem, Long> queryBuilderShoppingListItem =
                shoppingListItemDao.queryBuilder();
            // The filter goes to LIKE unchanged here, so items match only as the filter's own
            // pattern allows, while products below wrap it in % for a substring match.
            queryBuilderShoppingListItem.where().like("TITLE", mFilter);

            list.addAll(queryBuilderShoppingListItem.query());

            final ProductDao productDao = dbHelper.getDao(Product.class);
            final QueryBuilder<Product, Long> queryBuilderProduct = productDao.queryBuilder();
            // With filter "milk" and an authenticated user, this selects products where
            // IS_MEMBER_PRODUCT is non-zero and TITLE contains milk.
            queryBuilderProduct
                .where()
                .ne(isAuthenticated ? "IS_MEMBER_PRODUCT" : "IS_USER_PRODUCT",
                    0)
                .and().like("TITLE", '%' + mFilter + '%');

            list.addAll(queryBuilderProduct.query());
        } catch (final SQLException e) {
            mLoadException = e;
            LogWrapper.e(LOG_TAG, "Unable to fetch list of shopping list items from local database.",
                e);
        }

        return list;
    }
}
