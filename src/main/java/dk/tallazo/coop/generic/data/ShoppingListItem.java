/*
 * Maps one row of the SHOPPING_LIST_ITEM table through ORMLite. Each row is an item that can
 * belong to a shopping list, a favourites list, or both, through two independent foreign keys. The
 * bought and need-to-buy flags are stored as int columns that default to 0, and boolean views are
 * built on top of those ints. The membership checks only test whether each foreign reference is
 * set. The ShoppingListChild methods expose title, price and type under the interface's names by
 * delegating to the plain getters.
 */
package dk.tallazo.coop.generic.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dk.tallazo.coop.generic.db.GenericEntity;
import dk.tallazo.coop.generic.db.ShoppingListChild;
import dk.tallazo.coop.generic.db.dao.ShoppingListItemDao;

@DatabaseTable(tableName = ShoppingListItem.TABLE_NAME, daoClass=ShoppingListItemDao.class)
public class ShoppingListItem extends GenericEntity implements ShoppingListChild {

	public static final String TABLE_NAME = "SHOPPING_LIST_ITEM";

	public static final String COLUMN_PRICE = "PRICE";
	public static final String COLUMN_TYPE = "TYPE";

	public static final String FK_SHOPPING_LIST_ID = "SHOPPING_LIST_ID";

	/**
	 * The column is required and indexed, so every stored item needs a type before it is inserted.
	 */
	@DatabaseField(canBeNull = false, columnName = COLUMN_TYPE, index = true)
	private ItemType itemType;

	@DatabaseField(columnName = "TITLE")
	private String title;

	@DatabaseField(columnName = COLUMN_PRICE)
	private String price;

	/**
	 * foreignAutoRefresh makes ORMLite load the referenced list row whenever this item is read
	 * from the database.
	 */
	@DatabaseField(columnName = FK_SHOPPING_LIST_ID, foreign = true, foreignAutoRefresh = true)
	private ShoppingList shoppingList;

	@DatabaseField(columnName = "FAVORITES_LIST_ID", foreign = true, foreignAutoRefresh = true)
	private FavoritesList favoritesList;

	@DatabaseField(canBeNull = false, defaultValue = "0", columnName = "NEED_TO_BUY")
	private int needToBuy;

	@DatabaseField(canBeNull = false, defaultValue = "0", columnName = "IS_BOUGHT")
	private int isBought;
	
	@Override
	public String getTitleClient() {
		// The marker is stripped only when "##" starts after the first character and is followed
		// by digits. "Milk##12" becomes "Milk", while "##12Milk" (index 0) and "Milk##" (no
		// digits) come back unchanged. Only the first such marker is removed.
		if ( title != null && title.indexOf("##")>0)
		{
			return title.replaceFirst("##\\d+", "");
		}
		return title;
	}
	
	@Override
	public int getIsBought() {
		return isBought;
	}
	
	@Override
	public boolean isBought() {
		// Any non-zero stored value counts as bought, not just 1.
		return isBought != 0;
	}

	@Override
	public void setIsBought(int isBought) {
		this.isBought = isBought;
	}

	@Override
	public void setIsBought(boolean isBought) {
		this.isBought = isBought ? 1 : 0;
	}

	@Override
	public int getNeedToBuy() {
		return needToBuy;
	}

	@Override
	public void setNeedToBuy(int needToBuy) {
		this.needToBuy = needToBuy;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	public ItemType getItemType() {
		return itemType;
	}

	public void setItemType(ItemType itemType) {
		this.itemType = itemType;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public ShoppingList getShoppingList() {
		return shoppingList;
	}

	public void setShoppingList(ShoppingList shoppingList) {
		this.shoppingList = shoppingList;
	}

	@Override
	public FavoritesList getFavoritesList() {
		return favoritesList;
	}

	@Override
	public void setFavoritesList(FavoritesList favoritesList) {
		this.favoritesList = favoritesList;
	}

	@Override
	public String getShoppingListPrice() {
		return getPrice();
	}

	@Override
	public ItemType getShoppingListItemType() {
		return getItemType();
	}

	@Override
	public boolean isFavorite() {
		return favoritesList != null;
	}

	@Override
	public boolean isInShoppingList() {
		return shoppingList!= null;
	}
}
