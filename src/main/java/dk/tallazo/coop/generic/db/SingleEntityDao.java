/*
 * DAO contract, keyed by Long id, for fetching a SingleEntity's default row and its id.
 */
package dk.tallazo.coop.generic.db;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public interface SingleEntityDao<T extends SingleEntity> extends Dao<T, Long> {
    long queryForDefaultId() throws SQLException;

    T queryForDefault() throws SQLException;
}
