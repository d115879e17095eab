/*
 * Chooses the DAO for a shopping-list item type from the application's database helper. OFFER gets
 * the Product DAO; every other type, including null, gets the ShoppingListItem DAO, and each is
 * cast to ShoppingListChildDao.
 */
package dk.tallazo.coop.generic.db;

import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.data.Product;
import dk.tallazo.coop.generic.data.ShoppingListItem;
import dk.tallazo.coop.generic.db.dao.ProductDao;
import dk.tallazo.coop.generic.db.dao.ShoppingListItemDao;

import java.sql.SQLException;

public final class ShoppingListDaoFactory {

    private ShoppingListDaoFactory(){}

    public static<T extends ShoppingListChild> ShoppingListChildDao<T> getDao(ShoppingListChild.ItemType
                                                                                      type) throws SQLException {
        ShoppingListChildDao<T> shoppingListChildDao;
        DatabaseHelper databaseHelper = CoopApplication.getInstance().getDatabaseHelper();
        if (type == ShoppingListChild.ItemType.OFFER) {
            // The cast throws ClassCastException if the helper's DAO for Product is not a
            // ProductDao.
            ProductDao productDao = (ProductDao) databaseHelper.getDao(Product.class);
            // The double cast through the raw type lets the caller choose T; it is unchecked, so
            // nothing here checks T against the entity class.
            shoppingListChildDao = (ShoppingListChildDao<T>) (ShoppingListChildDao) productDao;
        } else {
            ShoppingListItemDao shoppingListItemDao = (ShoppingListItemDao) databaseHelper.getDao
                    (ShoppingListItem.class);
            shoppingListChildDao = (ShoppingListChildDao<T>) (ShoppingListChildDao) shoppingListItemDao;
        }
        return shoppingListChildDao;
    }
}
