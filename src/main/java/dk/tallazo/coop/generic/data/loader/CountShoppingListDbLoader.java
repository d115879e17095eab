package dk.tallazo.coop.generic.data.loader;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.stmt.PreparedQuery;

import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.data.ShoppingListToProductMapping;
import dk.tallazo.coop.generic.db.dao.ShoppingListToProductMappingDao;

import java.sql.SQLException;

/**
 * Calculates number of different shopping list items without fetching actual items.
 */
public class CountShoppingListDbLoader extends BaseDbLoader<Long> {
    static final String LOG_TAG = CountShoppingListDbLoader.class.getSimpleName();

    /**
     * Creates instance of loader for counting items in the shopping list.
     *
     * @param context
     *     context used to obtain instance of database helper
     */
    public CountShoppingListDbLoader(final Context context) {
        super(context);
    }

    @Override
    protected Long loadInBackground(final OrmLiteSqliteOpenHelper dbHelper) {
        // Stays 0 when the query fails, so a zero count alone does not mean an empty list;
        // mLoadException tells the two cases apart.
        long count = 0;

        try {
            final ShoppingListToProductMappingDao mappingDao =
                dbHelper.getDao(ShoppingListToProductMapping.class);

            count += countProducts(mappingDao);
        } catch (final SQLException e) {
            LogWrapper.e(LOG_TAG, "Unable to count number of items in shopping list.", e);
            mLoadException = e;
        }

        return count;
    }

    /**
     * Runs a COUNT over mapping rows whose SHOPPING_LIST_ID is 1, so no mapping objects are built.
     * Each mapping row counts once.
     */
    private long countProducts(final ShoppingListToProductMappingDao dao) throws SQLException {
        final PreparedQuery<ShoppingListToProductMapping> countQuery =
            dao.queryBuilder().setCountOf(true).where()
                .eq("SHOPPING_LIST_ID", 1L).prepare();
        return dao.countOf(countQuery);
    }
}
