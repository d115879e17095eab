package dk.tallazo.coop.generic.db.dao;

import android.text.TextUtils;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.data.FavoritesList;
import dk.tallazo.coop.generic.data.ShoppingList;
import dk.tallazo.coop.generic.data.ShoppingListItem;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.db.ShoppingListChild;
import dk.tallazo.coop.generic.db.ShoppingListChildDao;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO for shopping list items. Interface methods take any ShoppingListChild, but only
 * ShoppingListItem instances pass validateInput. Each SQL statement string is built on first use
 * and cached in the fields at the bottom.
 */
public class ShoppingListItemDao extends BaseDaoImpl<ShoppingListItem, Long> implements ShoppingListChildDao<ShoppingListItem> {

  public ShoppingListItemDao(final Class<ShoppingListItem> dataClass) throws SQLException {
    super(dataClass);
  }

  public ShoppingListItemDao(final ConnectionSource connectionSource, final Class<ShoppingListItem> dataClass)
      throws SQLException {
    super(connectionSource, dataClass);
  }

  public ShoppingListItemDao(final ConnectionSource connectionSource,
      final DatabaseTableConfig<ShoppingListItem> tableConfig) throws SQLException {
    super(connectionSource, tableConfig);
  }

  /**
   * Checks if a shopping list item with given title, type and shopping list id exists in database.
   * 
   * @param shoppingListId shopping list id to match against
   * @param shoppingListItem shopping list item to match against
   * @return true if a match is found, false otherwise
   * @throws SQLException if something goes wrong
   */
  public boolean ifExistsInShoppingList(final long shoppingListId, final ShoppingListItem shoppingListItem)
      throws SQLException {
    DatabaseConnection connection = connectionSource.getReadOnlyConnection();
    try {
      // The query string and its field types are assigned together, so checking the string alone
      // tells whether both are ready.
      if (TextUtils.isEmpty(mIfExistsByNameQuery)) {
        final QueryBuilder<ShoppingListItem, Long> queryBuilder = queryBuilder();
        queryBuilder.setCountOf(true);
        queryBuilder.where().eq("TITLE", new SelectArg()).and()
            .eq("TYPE", new SelectArg()).and()
            .eq("SHOPPING_LIST_ID", new SelectArg());
        mIfExistsByNameQuery = queryBuilder.prepareStatementString();
        mIfExistsByNameFieldTypes =
            new FieldType[] {tableInfo.getFieldTypeByColumnName("TITLE"),
                tableInfo.getFieldTypeByColumnName("TYPE"),
                tableInfo.getFieldTypeByColumnName("SHOPPING_LIST_ID")};
      }
      // Arguments must follow the placeholder order TITLE, TYPE, SHOPPING_LIST_ID. Any non-zero
      // count counts as a match.
      return connection.queryForLong(mIfExistsByNameQuery,
          new Object[] {shoppingListItem.getTitle(), shoppingListItem.getItemType(), shoppingListId},
          mIfExistsByNameFieldTypes) == 0 ? false : true;
    } finally {
      connectionSource.releaseConnection(connection);
    }
  }

  /**
   * Toggles the buy flag and stores the new value.
   * 
   * @param shoppingListItem shopping list item
   */
  @Override
  public void toggleBuyFlag(final ShoppingListChild shoppingListItem) throws SQLException {
    if (TextUtils.isEmpty(mUpdateBuyFlag)) {
      final UpdateBuilder<ShoppingListItem, Long> updateStmt = updateBuilder();
      updateStmt.updateColumnValue("IS_BOUGHT", new SelectArg());
      updateStmt.where().eq("_ID", new SelectArg());
      mUpdateBuyFlag = updateStmt.prepareStatementString();
    }
    // The object is flipped before the write, so the value stored is the new one.
    shoppingListItem.setIsBought(!shoppingListItem.isBought());
    // Arguments follow the placeholder order: new IS_BOUGHT value, then _ID.
    updateRaw(mUpdateBuyFlag, String.valueOf(shoppingListItem.getIsBought()),
        String.valueOf(shoppingListItem.getId()));
  }

  @Override
  public void updateNeedToBuy(ShoppingListChild shoppingListItem) throws SQLException {
    // Zero is accepted; only negative counts are rejected.
    if (shoppingListItem.getNeedToBuy() < 0) {
      throw new SQLException("NEED_TO_BUY counter must be a positive INTEGER");
    }
    if (TextUtils.isEmpty(mUpdateNeedToBuy)) {
      UpdateBuilder<ShoppingListItem, Long> updateStmt = updateBuilder();
      updateStmt.updateColumnValue("NEED_TO_BUY", new SelectArg());
      updateStmt.where().eq("_ID", new SelectArg());
      mUpdateNeedToBuy = updateStmt.prepareStatementString();
    }
    updateRaw(mUpdateNeedToBuy, String.valueOf(shoppingListItem.getNeedToBuy()),
        String.valueOf(shoppingListItem.getId()));
  }

  /**
   * Inserts shopping list item to shopping list, or update if it already exists.
   * 
   * @param item shopping list item which will be added to shopping list
   */
  @Override
  public void addToShoppingList(final ShoppingListChild item) throws SQLException {
    // Checked before the transaction opens; null also fails the instanceof test and raises
    // IllegalArgumentException.
    validateInput(item);
    TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

      @Override
      public Void call() throws Exception {
        addToShoppingListInternal((ShoppingListItem) item);
        return null;
      }
    });
  }

  /**
   * Inserts shopping list items to shopping list, or update them if they already exist.
   * 
   * @param items shopping list items which will be added to shopping list
   */
  public void addToShoppingList(final List<ShoppingListItem> items) throws SQLException {
    // A null or empty list does nothing and opens no transaction.
    if ((items != null) && (!items.isEmpty())) {
      TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

        @Override
        public Void call() throws Exception {
          addToShoppingListInternal(items);
          return null;
        }
      });
    }
  }

  /**
   * Removes shopping list item from shopping list. If item is also a favorite - hides item, deletes otherwise.
   * 
   * @param item shopping list item which will be removed from shopping list
   */
  @Override
  public void removeFromShoppingList(final ShoppingListChild item) throws SQLException {
    validateInput(item);
    TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

      @Override
      public Void call() throws Exception {
        removeFromShoppingListInternal((ShoppingListItem) item);
        return null;
      }
    });

  }

  /**
   * Links shopping list item to the default Favorites list.
   * 
   * @param item shopping list item which will be saved to Favorites
   */
  @Override
  public void addToFavorites(final ShoppingListChild item) throws SQLException {
    validateInput(item);
    DatabaseHelper databaseHelper = CoopApplication.getInstance().getDatabaseHelper();
    FavoritesListDao favoriteListDao = databaseHelper.getDao(FavoritesList.class);
    FavoritesList favoritesList = favoriteListDao.queryForDefault();
    // Arguments are the favorites list id, then the item id. The object is linked only if a row
    // with that id was updated.
    int updated = updateRaw(getUpdateFavoritesStmt(), String.valueOf(favoritesList.getId()),
        String.valueOf(item.getId()));
    if (updated > 0) {
      item.setFavoritesList(favoritesList);
    }
  }

  /**
   * Removes shopping list item from Favorites. If it also exists in shopping list - hides item, deletes otherwise.
   * 
   * @param item shopping list item which will be removed from Favorites
   */
  @Override
  public void removeFromFavorites(final ShoppingListChild item) throws SQLException {
    validateInput(item);
    int updated;
    // An item still on the shopping list keeps its row and only has FAVORITES_LIST_ID set to NULL.
    // Otherwise the whole row is deleted. Either way the object is unlinked only when a row
    // changed.
    if (item.isInShoppingList()) {
      updated = updateRaw(getUpdateFavoritesStmt(), null, String.valueOf(item.getId()));
    } else {
      updated = deleteById(item.getId());
    }
    if (updated > 0) {
      item.setFavoritesList(null);
    }
  }

  /**
   * Opens no transaction; callers wrap it in one so the default-list lookup and the write commit
   * together.
   */
  void addToShoppingListInternal(final ShoppingListItem item) throws SQLException {
    DatabaseHelper databaseHelper = CoopApplication.getInstance().getDatabaseHelper();
    ShoppingListDao shoppingListDao = databaseHelper.getDao(ShoppingList.class);
    ShoppingList shoppingList = shoppingListDao.queryForDefault();
    addToShoppingListCommon(item, shoppingList);
  }

  void addToShoppingListInternal(final List<ShoppingListItem> items) throws SQLException {
    DatabaseHelper databaseHelper = CoopApplication.getInstance().getDatabaseHelper();
    ShoppingListDao shoppingListDao = databaseHelper.getDao(ShoppingList.class);
    // The default list is looked up once and shared by the whole batch.
    ShoppingList shoppingList = shoppingListDao.queryForDefault();
    for (ShoppingListItem item : items) {
      addToShoppingListCommon(item, shoppingList);
    }
  }

  private void addToShoppingListCommon(final ShoppingListItem item, final ShoppingList shoppingList)
      throws SQLException {
    // A positive id means the item already has a row. Arguments follow getUpdateShoppingListStmt's
    // placeholder order.
    if (item.getId() > 0) {
      // UPDATE: item is already stored, attach it to the shopping list and reset its buy flag.
      int updated =
          updateRaw(getUpdateShoppingListStmt(), String.valueOf(shoppingList.getId()),
              String.valueOf(item.getNeedToBuy()), String.valueOf(0), String.valueOf(item.getId()));
      if (updated > 0) {
        item.setShoppingList(shoppingList);
      }
    } else {
      // INSERT: check if item with such title and type exists in shopping list:
      // - if yes -> update existing (increase NEED_TO_BUY count)
      // - else -> insert
      ShoppingListItem existingItem = queryForMatchingByCombo(shoppingList.getId(), item);
      // Merges into the existing row by taking its id and adding the counts: 2 stored plus 3 new
      // gives NEED_TO_BUY 5. The existing favorites link is kept, because update writes every
      // column of this object over that row.
      if (existingItem != null) {
        item.setId(existingItem.getId());
        item.setNeedToBuy(existingItem.getNeedToBuy() + item.getNeedToBuy());
        item.setShoppingList(shoppingList);
        item.setFavoritesList(existingItem.getFavoritesList());
        update(item);
      } else {
        // This method never calls create() itself; the row comes from adding the item to the
        // list's item collection.
        item.setShoppingList(shoppingList);
        shoppingList.getShoppingListItems().add(item);
      }
    }
  }

  void removeFromShoppingListInternal(final ShoppingListItem item) throws SQLException {
    int updated;
    // Favorites keep their row and are only detached: no list, both counters 0. Other items are
    // deleted.
    if (item.isFavorite()) {
      updated = updateRaw(getUpdateShoppingListStmt(), null, String.valueOf(0), String.valueOf(0), String.valueOf(item.getId()));
    } else {
      updated = deleteById(item.getId());
    }
    // The in-memory reset happens only when a row was actually changed or deleted.
    if (updated > 0) {
      item.setNeedToBuy(0);
      item.setIsBought(0);
      item.setShoppingList(null);
    }
  }

  private String getUpdateFavoritesStmt() throws SQLException {
    if (TextUtils.isEmpty(mUpdateFavorites)) {
      UpdateBuilder<ShoppingListItem, Long> updateStmt = updateBuilder();
      updateStmt.updateColumnValue("FAVORITES_LIST_ID", new SelectArg());
      updateStmt.where().eq("_ID", new SelectArg());
      mUpdateFavorites = updateStmt.prepareStatementString();
    }
    return mUpdateFavorites;
  }

  /**
   * Placeholder order is SHOPPING_LIST_ID, NEED_TO_BUY, IS_BOUGHT, _ID. Every caller passes its
   * strings in that order, and null binds NULL.
   */
  private String getUpdateShoppingListStmt() throws SQLException {
    if (TextUtils.isEmpty(mUpdateShoppingList)) {
      UpdateBuilder<ShoppingListItem, Long> updateStmt = updateBuilder();
      updateStmt.updateColumnValue("SHOPPING_LIST_ID", new SelectArg());
      updateStmt.updateColumnValue("NEED_TO_BUY", new SelectArg());
      updateStmt.updateColumnValue("IS_BOUGHT", new SelectArg());
      updateStmt.where().eq("_ID", new SelectArg());
      mUpdateShoppingList = updateStmt.prepareStatementString();
    }
    return mUpdateShoppingList;
  }

  private void validateInput(final Object item) throws IllegalArgumentException {
    // Null also fails the instanceof test.
    if (!(item instanceof ShoppingListItem)) {
      throw new IllegalArgumentException("This DAO can serve only ShoppingListItems.");
    }
  }

  private ShoppingListItem queryForMatchingByCombo(final long shoppingListId, ShoppingListItem matchItem)
      throws SQLException {
    // Built once. Its argument holders are rebound on every call, with indexes 0 to 2 following
    // the where-clause order.
    if (mQueryUniqueByCombo == null) {
      final QueryBuilder<ShoppingListItem, Long> queryBuilder = queryBuilder();
      queryBuilder.where().eq("TITLE", new SelectArg()).and()
          .eq("TYPE", new SelectArg()).and()
          .eq("SHOPPING_LIST_ID", new SelectArg());
      mQueryUniqueByCombo = queryBuilder.prepare();
    }

    mQueryUniqueByCombo.setArgumentHolderValue(0, matchItem.getTitle());
    mQueryUniqueByCombo.setArgumentHolderValue(1, matchItem.getItemType());
    mQueryUniqueByCombo.setArgumentHolderValue(2, shoppingListId);
    // Returns the first matching row, or null if none.
    return queryForFirst(mQueryUniqueByCombo);
  }

  private FieldType[] mIfExistsByNameFieldTypes;
  private String mIfExistsByNameQuery;
  private String mUpdateBuyFlag;
  private String mUpdateFavorites;
  private String mUpdateNeedToBuy;
  private String mUpdateShoppingList;
  private PreparedQuery<ShoppingListItem> mQueryUniqueByCombo;
}
