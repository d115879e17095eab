/*
 * Provides a single default shopping list stored under the fixed id 1 and creates that row the
 * first time it is asked for. One method returns the loaded entity and the other returns only the
 * id, and both insert the row when it is missing.
 */
package dk.tallazo.coop.generic.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.data.ShoppingList;
import dk.tallazo.coop.generic.db.SingleEntityDao;

import java.sql.SQLException;
import java.util.Date;

public class ShoppingListDao extends BaseDaoImpl<ShoppingList, Long> implements
        SingleEntityDao<ShoppingList> {

    public ShoppingListDao(Class<ShoppingList> dataClass) throws SQLException {
        super(dataClass);
    }

    public ShoppingListDao(ConnectionSource connectionSource, Class<ShoppingList> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    public ShoppingListDao(ConnectionSource connectionSource,
            DatabaseTableConfig<ShoppingList> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    @Override
    public ShoppingList queryForDefault() throws SQLException {
        ShoppingList shoppingList = queryForId(1l);
        if (shoppingList == null) {
            shoppingList = new ShoppingList();
            shoppingList.setId(1l);
            shoppingList.setName("DEFAULT");
            shoppingList.setDate(new Date());
            int created = create(shoppingList);
            if (created == 0) {
                throw new SQLException("Shopping list was not created.");
            }
            refresh(shoppingList);
        }
        return shoppingList;
    }

    @Override
    public long queryForDefaultId() throws SQLException {
        long id = 1l;
        if (!idExists(id)) {
            ShoppingList shoppingList = new ShoppingList();
            shoppingList.setId(1l);
            shoppingList.setName("DEFAULT");
            int created = create(shoppingList);
            if (created == 0) {
                throw new SQLException("Shopping list was not created.");
            }
        }
        return 1l;
    }

}
