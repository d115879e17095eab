/*
 * ORMLite entity for the FAVORITES_LIST table, with FavoritesListDao as its DAO. It holds foreign
 * collections of ShoppingListItem and Product rows. Common entity behaviour comes from
 * GenericEntity and the SingleEntity marker. The FK_ constants name the columns used for the two
 * collections.
 */
package dk.tallazo.coop.generic.data;

import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import dk.tallazo.coop.generic.db.GenericEntity;
import dk.tallazo.coop.generic.db.SingleEntity;
import dk.tallazo.coop.generic.db.dao.FavoritesListDao;

import java.util.Collection;

@DatabaseTable(daoClass = FavoritesListDao.class, tableName = FavoritesList.TABLE_NAME)
public class FavoritesList extends GenericEntity implements SingleEntity {

    public static final String TABLE_NAME = "FAVORITES_LIST";

    public static final String FK_SHOPPING_LIST_ITEM = "SHOPPING_LIST_ITEM_ID";

    public static final String FK_PRODUCT = "PRODUCT_ID";

    /**
     * Because eager is true, ORMLite fills this collection when a FavoritesList is read from the
     * database, instead of loading it lazily on iteration.
     */
    @ForeignCollectionField(columnName = FK_SHOPPING_LIST_ITEM, eager = true)
    private Collection<ShoppingListItem> shoppingListItems;

    /**
     * Also eager, so reading a list loads its Product rows as well. Large favourites lists
     * therefore cost one extra query per collection at load time.
     */
    @ForeignCollectionField(columnName = FK_PRODUCT, eager = true)
    private Collection<Product> products;

    public Collection<ShoppingListItem> getShoppingListItems() {
        return shoppingListItems;
    }

    public void setShoppingListItems(Collection<ShoppingListItem> shoppingListItems) {
        this.shoppingListItems = shoppingListItems;
    }

    public Collection<Product> getProducts() {
        return products;
    }

    public void setProducts(Collection<Product> products) {
        this.products = products;
    }
}
