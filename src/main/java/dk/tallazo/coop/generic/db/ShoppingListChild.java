/*
 * Contract for entries in the shopping list or favorites list: bought and need-to-buy flags in
 * IS_BOUGHT and NEED_TO_BUY, a title, a link to a favorites list, and an item type.
 */
package dk.tallazo.coop.generic.db;

import dk.tallazo.coop.generic.data.FavoritesList;

public interface ShoppingListChild extends Identifiable {
    String COLUMN_IS_BOUGHT = "IS_BOUGHT";
    String COLUMN_NEED_TO_BUY = "NEED_TO_BUY";
    String COLUMN_TITLE = "TITLE";

    String FK_FAVORITES_LIST_ID = "FAVORITES_LIST_ID";

    /**
     * ShoppingListDaoFactory routes OFFER to the Product DAO and every other type to the
     * ShoppingListItem DAO.
     */
    enum ItemType {
        OFFER,
        CATALOG_OFFER,
        INGREDIENT,
        CUSTOM
    }

    ItemType getShoppingListItemType();

    boolean isFavorite();

    boolean isInShoppingList();

    /**
     * The bought flag is exposed both as an int column value and as a boolean.
     */
    int getIsBought();

    void setIsBought(int bought);

    void setIsBought(boolean bought);

    boolean isBought();

    int getNeedToBuy();

    void setNeedToBuy(int value);

    String getTitle();

    void setTitle(String title);

    String getTitleClient();

    String getShoppingListPrice();

    FavoritesList getFavoritesList();

    void setFavoritesList(FavoritesList favoritesList);

}
