/*
 * Collects the local ids of offer products matching optional filters into a long array. Only the
 * _ID column is selected and the raw string rows are parsed, so no Product objects are built.
 * Products are first limited by the member or user flag, depending on authentication, then by
 * offer type when one is given and by category when its id is positive. On a database error the
 * exception is stored in mLoadException and null is returned.
 */
package dk.tallazo.coop.generic.data.loader;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.core.oauth.CoopAuthUtils;
import dk.tallazo.coop.generic.data.OfferType;
import dk.tallazo.coop.generic.data.Product;
import dk.tallazo.coop.generic.db.dao.ProductDao;

import java.sql.SQLException;
import java.util.List;

/**
 * Finds list of local database ids of stored offers.
 */
public class OfferIdsDbLoader extends BaseDbLoader<long[]> {
    static final String LOG_TAG = OfferIdsDbLoader.class.getSimpleName();

    private final OfferType mOfferType;
    private final long mCategoryId;

    /**
     * Constructs new instance of product loader.
     * @param context context instance
     */
    public OfferIdsDbLoader(final Context context) {
        // A null offer type means no offer type restriction.
        this(null, context);
    }

    /**
     * Passes category id 0, which the filter below treats as no category restriction.
     */
    public OfferIdsDbLoader(final OfferType offerType, final Context context) {
        this(0L, offerType, context);
    }

    public OfferIdsDbLoader(final long categoryId, final OfferType offerType, final Context context) {
        super(context);

        mOfferType = offerType;
        mCategoryId = categoryId;
    }

    @Override
    protected long[] loadInBackground(final OrmLiteSqliteOpenHelper dbHelper) {
        long[] productIds = null;

        final boolean isAuthenticated = CoopAuthUtils.isAuthenticated();

        try {
            final ProductDao productDao = dbHelper.getDao(Product.class);

            final QueryBuilder<Product, Long> queryBuilder = productDao.queryBuilder().selectColumns("_ID");
            final Where<Product, Long> where = queryBuilder.where();
            where.ne(isAuthenticated ? "IS_MEMBER_PRODUCT" : "IS_USER_PRODUCT", 0);

            if (mOfferType != null) {
                where.and().eq("OFFER_TYPE", mOfferType);
            }

            // An unauthenticated load with a given offer type and category 7 ends as
            // IS_USER_PRODUCT non-zero AND OFFER_TYPE equal to that type AND CATEGORY_ID equal to
            // 7.
            if (mCategoryId > 0) {
                where.and().eq("CATEGORY_ID", mCategoryId);
            }

            // Query only for the IDs
            final List<String[]> rawResultSet = productDao.queryRaw(queryBuilder.prepareStatementString()).getResults();
            productIds = new long[rawResultSet.size()];

            int index = 0;
            for (final String[] rawResult: rawResultSet) {
                // Column 0 holds _ID because it is the only selected column.
                productIds[index++] = Long.parseLong(rawResult[0]);
            }
        } catch (final SQLException e) {
            LogWrapper.e(LOG_TAG, "Unable to fetch offer data from local database.", e);
            mLoadException = e;
        }

        return productIds;
    }
}
