/*
 * Gives ORMLite data access to ShoppingListToProductMapping rows with Long ids and adds no queries
 * of its own; all behavior comes from BaseDaoImpl, and the constructors differ only in how the
 * table and connection are supplied.
 */
package dk.tallazo.coop.generic.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.data.ShoppingListToProductMapping;

import java.sql.SQLException;

public class ShoppingListToProductMappingDao extends
    BaseDaoImpl<ShoppingListToProductMapping, Long> {

  /**
   * Leaves the connection source unset, so one must be supplied and the DAO initialized before
   * use.
   */
  public ShoppingListToProductMappingDao(
      Class<ShoppingListToProductMapping> dataClass) throws SQLException {
    super(dataClass);
  }

  public ShoppingListToProductMappingDao(ConnectionSource connectionSource,
      Class<ShoppingListToProductMapping> dataClass) throws SQLException {
    super(connectionSource, dataClass);
  }

  public ShoppingListToProductMappingDao(ConnectionSource connectionSource,
      DatabaseTableConfig<ShoppingListToProductMapping> tableConfig)
      throws SQLException {
    super(connectionSource, tableConfig);
  }

}
