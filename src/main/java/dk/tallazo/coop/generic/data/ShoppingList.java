/*
 * Maps a named, dated shopping list to the SHOPPING_LIST table through ORMLite, with
 * ShoppingListDao as its DAO class. Two foreign collections are filled eagerly when a list is
 * read. One holds its items, ordered by an IS_BOUGHT column, and the other holds its product
 * mappings, whose eager loading may reach two levels deep.
 */
package dk.tallazo.coop.generic.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import dk.tallazo.coop.generic.db.GenericEntity;
import dk.tallazo.coop.generic.db.SingleEntity;
import dk.tallazo.coop.generic.db.dao.ShoppingListDao;

import java.util.Collection;
import java.util.Date;

@DatabaseTable(daoClass = ShoppingListDao.class, tableName = ShoppingList.TABLE_NAME)
public class ShoppingList extends GenericEntity implements SingleEntity {

	public static final String TABLE_NAME = "SHOPPING_LIST";
	public static final String FK_SHOPPING_LIST_ITEM = "SHOPPING_LIST_ITEM_ID";
	public static final String FK_SL_TO_PRODUCT_MAPPING = "SHOPPING_LIST_TO_PRODUCT_ID";
	public static final String COLUMN_DATE = "CREATED_AT";
	public static final String COLUMN_NAME = "NAME";
	public static final String DEFAULT_NAME = "DEFAULT";

	@DatabaseField(columnName = COLUMN_NAME)
	private String name;

	@DatabaseField(columnName = COLUMN_DATE)
	private Date date;

	/**
	 * Because eager is true, ORMLite fills this collection when the list is queried rather than on
	 * first access. The items are sorted by the IS_BOUGHT column of the item table.
	 */
	@ForeignCollectionField(columnName = FK_SHOPPING_LIST_ITEM, eager = true, orderColumnName = "IS_BOUGHT")
	private Collection<ShoppingListItem> shoppingListItems;

	/**
	 * maxEagerLevel = 2 lets eager loading continue into eager collections held by the mapping
	 * rows, one level beyond ORMLite's default of one.
	 */
	@ForeignCollectionField(columnName = FK_SL_TO_PRODUCT_MAPPING, eager = true, maxEagerLevel = 2)
	private Collection<ShoppingListToProductMapping> shoppingListToProductMapping;

	public Date getDate() {
		return this.date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Collection<ShoppingListItem> getShoppingListItems() {
		return this.shoppingListItems;
	}

	public void setShoppingListItems(Collection<ShoppingListItem> shoppingListItems) {
		this.shoppingListItems = shoppingListItems;
	}

	public Collection<ShoppingListToProductMapping> getShoppingListToProductMapping() {
		return this.shoppingListToProductMapping;
	}

	public void setShoppingListToProductMapping(Collection<ShoppingListToProductMapping> shoppingListToProductMapping) {
		this.shoppingListToProductMapping = shoppingListToProductMapping;
	}

	/**
	 * Returns the name of the shopping list
	 */
	@Override
	public String toString() {
		// Yields null when no name has been set.
		return this.name;
	}

}
