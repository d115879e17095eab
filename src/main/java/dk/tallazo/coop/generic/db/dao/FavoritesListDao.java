/*
 * Keeps a single favorites list row at the fixed ID 1 and creates it on demand. queryForDefault
 * returns the full entity, while queryForDefaultId only makes sure the row exists and returns its
 * ID. Either call can come first, and both lead callers to the same row.
 */
package dk.tallazo.coop.generic.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.data.FavoritesList;
import dk.tallazo.coop.generic.db.SingleEntityDao;

import java.sql.SQLException;

public class FavoritesListDao extends BaseDaoImpl<FavoritesList, Long> implements SingleEntityDao<FavoritesList>
{
    public FavoritesListDao(final Class<FavoritesList> dataClass) throws SQLException
    {
        super(dataClass);
    }

    public FavoritesListDao(final ConnectionSource connectionSource, final Class<FavoritesList> dataClass) throws SQLException
    {
        super(connectionSource, dataClass);
    }

    public FavoritesListDao(final ConnectionSource connectionSource, final DatabaseTableConfig<FavoritesList> tableConfig)
        throws SQLException
    {
        super(connectionSource, tableConfig);
    }

    @Override
    public FavoritesList queryForDefault() throws SQLException
    {
        // ID 1 is looked up first, so the insert below runs only when the row is missing.
        FavoritesList favoritesList = queryForId(1L);
        if(favoritesList == null)
        {
            favoritesList = new FavoritesList();
            favoritesList.setId(1L);
            int created = create(favoritesList);
            if(created == 0)
            {
                throw new SQLException("Favorites list was not created.");
            }
            // Reloads the new row so the returned object matches what was stored, including any
            // values the database set on insert.
            refresh(favoritesList);
        }
        return favoritesList;
    }

    @Override
    public long queryForDefaultId() throws SQLException
    {
        // Checks for the row without loading the entity, since only the ID is needed here.
        if(!idExists(1L))
        {
            FavoritesList favoritesList = new FavoritesList();
            favoritesList.setId(1L);
            int created = create(favoritesList);
            if(created == 0)
            {
                throw new SQLException("Favorites list was not created.");
            }
        }
        return 1L;
    }
}
