/*
 * Builds a map from item type to the favourites of that type, read from the default favourites
 * list in the local database. Products go into one list under OFFER, then each shopping list item
 * is appended to the list for its own type, which is created the first time that type is seen. On
 * a database error the exception is kept in mLoadException and the map is returned as filled so
 * far, possibly empty.
 */
package dk.tallazo.coop.generic.data.loader;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.data.FavoritesList;
import dk.tallazo.coop.generic.data.Product;
import dk.tallazo.coop.generic.data.ShoppingListItem;
import dk.tallazo.coop.generic.db.ShoppingListChild;
import dk.tallazo.coop.generic.db.dao.FavoritesListDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads user favorite products and shopping list items from the default favorites list. Products
 * are put under the OFFER item type, shopping list items are grouped by their own item type.
 */
public class FavoriteListDataLoader extends
    BaseDbLoader<Map<ShoppingListChild.ItemType, List<ShoppingListChild>>> {
    static final String LOG_TAG = FavoriteListDataLoader.class.getSimpleName();

    public FavoriteListDataLoader(final Context context) {
        super(context);
    }

    @Override
    protected Map<ShoppingListChild.ItemType, List<ShoppingListChild>> loadInBackground(
        final OrmLiteSqliteOpenHelper dbHelper) {
        final Map<ShoppingListChild.ItemType, List<ShoppingListChild>> favoriteList =
            new HashMap<ShoppingListChild.ItemType, List<ShoppingListChild>>();
        try {
            final FavoritesListDao favoritesListDao = dbHelper.getDao(FavoritesList.class);
            final FavoritesList defaulFavoriteList = favoritesListDao.queryForDefault();

            final Collection<Product> products = defaulFavoriteList.getProducts();
            // Copying the products into a new ArrayList gives a mutable list that the loop below
            // can extend, so a shopping list item whose type is also OFFER ends up in this same
            // list, after the products.
            favoriteList.put(ShoppingListChild.ItemType.OFFER, new ArrayList<ShoppingListChild>(
                products));

            final Collection<ShoppingListItem> shoppingListItems =
                defaulFavoriteList.getShoppingListItems();

            for (ShoppingListItem item : shoppingListItems) {
                final ShoppingListChild.ItemType itemType = item.getItemType();
                // Creates a bucket on first use of a type: items of types A, B, A give two lists,
                // A holding two items and B holding one.
                List<ShoppingListChild> subItemSet = favoriteList.get(itemType);

                if (subItemSet == null) {
                    subItemSet = new ArrayList<ShoppingListChild>();
                    favoriteList.put(itemType, subItemSet);
                }

                subItemSet.add(item);
            }
        } catch (SQLException e) {
            mLoadException = e;
            LogWrapper.e(LOG_TAG, "Unable to fetch list of favorites from loacal database.", e);
        }

        // Never null, even after a failure, because the map is created before the try block.
        return favoriteList;
    }
}
