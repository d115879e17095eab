package dk.tallazo.coop.generic.data.loader;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.db.Identifiable;

import java.sql.SQLException;

/**
 * Loads details about a local database entity by given id.
 *
 * @param <T>
 *     specifies type of object to be fetched from local database. For example Recipe
 */
public class EntityByIdLoader<T extends Identifiable> extends BaseDbLoader<T> {
    static final String LOG_TAG = EntityByIdLoader.class.getSimpleName();

    private final long mLocalId;

    private final Class<T> mDataType;

    /**
     * Creates instance of loader for obtaining data from local database by given id.
     *
     * @param id
     *     local database id of entity to be loaded
     * @param dataType
     *     class of entity to be loaded, e.g Recipe class
     * @param context
     *     context used to obtain instance of database helper
     */
    public EntityByIdLoader(final long id, final Class<T> dataType, final Context context) {
        super(context);

        mLocalId = id;
        mDataType = dataType;
    }

    @Override
    protected T loadInBackground(final OrmLiteSqliteOpenHelper dbHelper) {
        // Null both when no row has mLocalId and when the query throws; mLoadException is set only
        // in the second case.
        T data = null;
        try {
            // The dao is keyed by Long, so T must be stored under a long primary key for
            // queryForId to find it.
            final Dao<T, Long> dao = dbHelper.getDao(mDataType);
            data = dao.queryForId(mLocalId);
        } catch (final SQLException e) {
            LogWrapper
                .e(LOG_TAG, "Unable to load entity details by given id from local database", e);
            mLoadException = e;
        }

        return data;
    }
}
