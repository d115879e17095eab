/*
 * Loads every row of one ORMLite entity class from the app database on the loader's background
 * thread. Paging and sorting come from the limit, offset and order settings inherited from
 * BaseDbLoader, which must be set before the load runs.
 */
package dk.tallazo.coop.generic.data.loader;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import dk.tallazo.coop.generic.core.LogWrapper;

import java.sql.SQLException;
import java.util.List;

public class AllEntitiesDbLoader<T> extends BaseDbLoader<List<T>> {

    static final String LOG_TAG = AllEntitiesDbLoader.class.getSimpleName();
    private final Class<T> mDataType;

    public AllEntitiesDbLoader(final Class<T> dataType, final Context context) {
        super(context);
        mDataType = dataType;
    }

    @Override
    protected List<T> loadInBackground(OrmLiteSqliteOpenHelper dbHelper) {
        List<T> list = null;

        try {
            Dao<T, Long> dao = dbHelper.getDao(mDataType);
            QueryBuilder<T, Long> queryAll = dao.queryBuilder();
            // Offset is applied only together with a positive limit; e.g. limit 20 and offset 40
            // return rows 41 to 60, while an offset with no limit is ignored.
            if (mLimit > 0) {

                queryAll.limit(mLimit);
                if (mOffset > 0) {

                    queryAll.offset(mOffset);
                }
            }

            if (mOrderByColumn != null) {

                queryAll.orderBy(mOrderByColumn, mAscending);
            }

            list = dao.query(queryAll.prepare());
        } catch (SQLException e) {

            LogWrapper.e(LOG_TAG, "Unable to fetch all existed entities from local database.", e);
            // On failure null is returned and the exception is recorded in mLoadException rather
            // than thrown.
            mLoadException = e;
        }

        return list;
    }
}
