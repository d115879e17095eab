/*
 * Adds bulk deletion of prices by ID to the standard DAO. The public method runs the work in one
 * transaction. The package-level helper splits large ID sets into chunks of at most MAX_CHUNK_SIZE
 * and adds up the rows each chunk deletes.
 */
package dk.tallazo.coop.generic.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.data.Price;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

public class PriceDao extends BaseDaoImpl<Price, Long>
{
    /**
     * Largest number of IDs passed to a single deleteIds call.
     */
    private static final int MAX_CHUNK_SIZE = 500;

    public PriceDao(final Class<Price> dataClass) throws SQLException
    {
        super(dataClass);
    }

    public PriceDao(final ConnectionSource connectionSource, final Class<Price> dataClass) throws SQLException
    {
        super(connectionSource, dataClass);
    }

    public PriceDao(final ConnectionSource connectionSource, final DatabaseTableConfig<Price> tableConfig)
        throws SQLException
    {
        super(connectionSource, tableConfig);
    }

    public int deleteIdsSafe(final Collection<Long> ids) throws SQLException
    {
        // The transaction makes every chunk commit or roll back together, so a failure part way
        // through leaves no partial deletion.
        return TransactionManager.callInTransaction(connectionSource, new Callable<Integer>()
        {
            @Override
            public Integer call() throws Exception
            {
                return PriceDao.this.deleteIdsSafeInternal(ids);
            }
        });
    }

    int deleteIdsSafeInternal(final Collection<Long> ids) throws SQLException
    {
        int deleted = 0;
        final int totalSize = ids.size();
        // Fewer than 500 IDs go in one call; exactly 500 takes the chunk path but still produces a
        // single chunk.
        if(totalSize < MAX_CHUNK_SIZE)
        {
            deleted = deleteIds(ids);
        }
        else
        {
            final List<Long> allIds = new ArrayList<Long>(ids);
            int start = 0;
            int end = MAX_CHUNK_SIZE;
            while(start < totalSize)
            {
                final List<Long> chunkOfIds = allIds.subList(start, end);
                deleted += deleteIds(chunkOfIds);

                start = end;
                // The clamp keeps the last sublist inside the list; 1200 IDs give chunks 0-500,
                // 500-1000 and 1000-1200, and the loop stops once start reaches 1200.
                end = Math.min(end + MAX_CHUNK_SIZE, totalSize);
            }
        }
        return deleted;
    }
}
