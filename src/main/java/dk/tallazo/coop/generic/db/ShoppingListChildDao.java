/*
 * DAO contract for shopping-list entities keyed by Long id, adding operations that move an entity
 * into or out of the shopping list and favorites and change its buy state.
 */
package dk.tallazo.coop.generic.db;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public interface ShoppingListChildDao<T extends ShoppingListChild> extends Dao<T, Long> {
    void addToShoppingList(ShoppingListChild shoppingListEntity) throws SQLException;

    void removeFromShoppingList(ShoppingListChild shoppingListEntity) throws SQLException;

    void addToFavorites(ShoppingListChild shoppingListEntity) throws SQLException;

    void removeFromFavorites(ShoppingListChild shoppingListEntity) throws SQLException;

    void updateNeedToBuy(ShoppingListChild shoppingListEntity) throws SQLException;

    void toggleBuyFlag(ShoppingListChild shoppingListEntity) throws SQLException;
}
