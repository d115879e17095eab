/*
 * Loads the entities of one ORMLite class whose _ID column is in a given array of IDs, optionally
 * paged and sorted. The first constructor turns on paging by itself for large ID arrays, the
 * second takes offset and limit explicitly; loadInBackground then builds a single IN query from
 * the IDs.
 */
package dk.tallazo.coop.generic.data.loader;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.db.Identifiable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BunchEntityByIdLoader<T extends Identifiable> extends BaseDbLoader<List<T>> {

    static final String LOG_TAG = BunchEntityByIdLoader.class.getSimpleName();
    private static final int DEFAULT_PAGE_SIZE = 10;

    /**
     * Null or empty makes the load return an empty list without querying the database.
     */
    private final long[] mIds;
    private final Class<T> mDataType;


    public BunchEntityByIdLoader(final long[] ids, final Class<T> dataType, final Context context) {
        super(context);
        mIds = ids;
        mDataType = dataType;

        // we using paging if user wants to load more than 30 items and use default limit
        if(ids != null && ids.length >= 30) {
            mLimit = DEFAULT_PAGE_SIZE;
        }
    }

    public BunchEntityByIdLoader(final long[] ids, final Class<T> dataType, final Context context,
                                 final long offset, final long limit) {

        super(context);
        mIds = ids;
        mDataType = dataType;
        // Stored as given; values of 0 or below leave that part of the query unset.
        mLimit = limit;
        mOffset = offset;
    }

    @Override
    protected List<T> loadInBackground(OrmLiteSqliteOpenHelper dbHelper) {
        List<T> list = null;

        if (mIds != null && mIds.length != 0) {

            try {

                Dao<T, Long> dao = dbHelper.getDao(mDataType);
                QueryBuilder<T, Long> queryBuilder = dao.queryBuilder();
                if (mLimit > 0) {

                    queryBuilder.limit(mLimit);
                    if (mOffset > 0) {

                        queryBuilder.offset(mOffset);
                    }
                }

                // The long[] is boxed into a List<Long> so the IN clause receives each ID as its
                // own value.
                List<Long> ids = new ArrayList<Long>(mIds.length);
                for(Long id : mIds) {
                    ids.add(id);
                }
                queryBuilder.where().in("_ID", ids);

                // Unlike AllEntitiesDbLoader, an empty column name is also treated as no ordering.
                if (!TextUtils.isEmpty(mOrderByColumn)) {

                    queryBuilder.orderBy(mOrderByColumn, mAscending);
                }

                list = queryBuilder.query();
            } catch (SQLException e) {

                LogWrapper.e(LOG_TAG, "Unable to load entities by given ids from local database", e);
                mLoadException = e;
            }
        } else {

            LogWrapper.d(LOG_TAG, "IDs are not provided for bunch data loading.");
            list = new ArrayList<T>();
        }

        return list;
    }
}
