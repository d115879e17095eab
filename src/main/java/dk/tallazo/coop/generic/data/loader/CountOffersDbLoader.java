/*
 * Counts products of one offer type that are visible to the current user, choosing the visibility
 * flag by login state at load time.
 */
package dk.tallazo.coop.generic.data.loader;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.stmt.QueryBuilder;

import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.core.oauth.CoopAuthUtils;
import dk.tallazo.coop.generic.data.OfferType;
import dk.tallazo.coop.generic.data.Product;
import dk.tallazo.coop.generic.db.dao.ProductDao;

import java.sql.SQLException;

public class CountOffersDbLoader extends BaseDbLoader<Long> {

    static final String LOG_TAG = CountOffersDbLoader.class.getSimpleName();
    private final OfferType mOfferType;

    public CountOffersDbLoader(final OfferType offerType, final Context context) {
        super(context);
        mOfferType = offerType;
    }

    @Override
    protected Long loadInBackground(OrmLiteSqliteOpenHelper dbHelper) {

        long count = 0l;
        try {

            // Read on each load, so a login change shows up the next time the loader runs.
            final boolean authenticated = CoopAuthUtils.isAuthenticated();
            ProductDao productDao = dbHelper.getDao(Product.class);
            QueryBuilder<Product, Long> countQuery = productDao.queryBuilder();

            countQuery.setCountOf(true);
            // Authenticated users count products with IS_MEMBER_PRODUCT non-zero, others those
            // with IS_USER_PRODUCT non-zero; e.g. a product flagged only as a member product is
            // counted only after login.
            countQuery.where()
                    .eq("OFFER_TYPE", mOfferType)
                    .and()
                    .ne((authenticated ? "IS_MEMBER_PRODUCT" : "IS_USER_PRODUCT"), 0);
            count = productDao.countOf(countQuery.prepare());
        } catch (SQLException e) {

            LogWrapper.e(LOG_TAG, "Unable to count number of offers ", e);
            // On failure the count stays 0 and the error is kept in mLoadException.
            mLoadException = e;
        }

        return count;
    }
}
