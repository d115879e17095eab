/*
 * Base OrmLite DAO for entities that have a Long local id and also an external id. Lookups by
 * external id use queries built lazily and cached per DAO instance. createOrUpdateByExternalId
 * uses the id lookup to choose between insert and update, copying the found local id onto the
 * object before updating it.
 */
package dk.tallazo.coop.generic.db;

import android.text.TextUtils;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.ArgumentHolder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.ThreadLocalSelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

public abstract class ExternalizedDaoImpl<T extends ExternalIdentifiable> extends BaseDaoImpl<T, Long> {

    /**
     * Thread-local argument, so threads calling queryByExternalId each bind their own value to the
     * shared prepared query.
     */
    private final ArgumentHolder mExtIdArg = new ThreadLocalSelectArg();
    private PreparedQuery<T> mQueryByExtId;
    private String mQueryForIdByExtId;

    protected ExternalizedDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<T> tableConfig)
            throws SQLException {
        super(connectionSource, tableConfig);
    }

    protected ExternalizedDaoImpl(ConnectionSource connectionSource, Class<T> clazz) throws SQLException {
        super(connectionSource, clazz);
    }

    protected ExternalizedDaoImpl(Class<T> clazz) throws SQLException {
        super(clazz);
    }

    public T queryByExternalId(Long extId) throws SQLException {
        // The query is prepared on the first call; later calls only rebind the argument.
        if (mQueryByExtId == null) {
            mQueryByExtId = queryBuilder().where().eq(ExternalIdentifiable
                    .COLUMN_EXTERNAL_ID, mExtIdArg).prepare();
        }
        mExtIdArg.setValue(extId);
        return queryForFirst(mQueryByExtId);
    }

    /**
     * Returns the local id of the first row whose external id matches, or null when there is none;
     * the SQL string with one placeholder is built once and reused.
     */
    public Long queryForIdByExternalId(Long extId) throws SQLException {
        if (TextUtils.isEmpty(mQueryForIdByExtId)) {
            QueryBuilder<T, Long> idQueryBuilder = queryBuilder();
            idQueryBuilder.selectColumns(tableInfo.getIdField().getColumnName()).where()
                    .eq(ExternalIdentifiable.COLUMN_EXTERNAL_ID, new SelectArg());
            mQueryForIdByExtId = idQueryBuilder.prepareStatementString();
        }
        // Finds first raw result with corresponding id
        GenericRawResults<String[]> results = queryRaw(mQueryForIdByExtId, String.valueOf(extId));
        try {
            String[] strings = results.getFirstResult();
            // Column 0 is the only column selected, the id column; a null row means no match.
            return strings != null ? Long.valueOf(strings[0]) : null;
        } finally {
            // Closing the raw results so that other queries can be run safely
            results.close();
        }
    }

    /**
     * A null argument yields a status of false, false, 0 without querying. Example: external id 42
     * matches row id 7, so the object's id becomes 7 and the update's row count goes into the
     * status.
     */
    public CreateOrUpdateStatus createOrUpdateByExternalId(T data) throws SQLException {
        CreateOrUpdateStatus status;
        if (data == null) {
            status = new CreateOrUpdateStatus(false, false, 0);
        } else {
            Long id = queryForIdByExternalId(data.getExternalId());
            if (id == null) {
                // Creates new entry
                status = new CreateOrUpdateStatus(true, false, create(data));
            } else {
                // Updates id of the object from the corresponding primary key
                data.setId(id);
                // Updates an existing entry
                status = new CreateOrUpdateStatus(false, true, update(data));
            }
        }
        return status;
    }
}
