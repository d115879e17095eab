/*
 * Loads special-offer products from the local database and wraps each one as a banner. Whether the
 * member flag column or the regular-user flag column is checked depends on the login state read
 * once at the start. At most DEFAULT_NUMBER_OF_SPECIAL_OFFERS rows are read; on a SQLException the
 * error is logged, kept in mLoadException, and an empty list is returned.
 */
package dk.tallazo.coop.generic.data.loader;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.stmt.QueryBuilder;

import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.core.oauth.CoopAuthUtils;
import dk.tallazo.coop.generic.data.CoopBanner;
import dk.tallazo.coop.generic.data.OfferType;
import dk.tallazo.coop.generic.data.Product;
import dk.tallazo.coop.generic.data.SpecialOfferBanner;
import dk.tallazo.coop.generic.db.dao.ProductDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SpecialOffersDbLoader extends
		BaseDbLoader<List<CoopBanner>> {
	
	static final String LOG_TAG = SpecialOffersDbLoader.class.getSimpleName();
	
	/**
	 * Row cap passed to limit, so at most eight products become banners.
	 */
	public static final long DEFAULT_NUMBER_OF_SPECIAL_OFFERS = 8;
	
	public SpecialOffersDbLoader(Context context) {
		super(context);
	}

	@Override
	protected List<CoopBanner> loadInBackground(
			OrmLiteSqliteOpenHelper dbHelper) {
		List<CoopBanner> specialOffers = new ArrayList<CoopBanner>();
		boolean isAuthenticated = CoopAuthUtils.isAuthenticated();
		try {
			ProductDao productDao = (ProductDao) dbHelper.getDao(Product.class);
			
			// special offers flagged for members when authenticated,
			// otherwise for regular users
			QueryBuilder<Product, Long> query = productDao.queryBuilder();
			query.limit(DEFAULT_NUMBER_OF_SPECIAL_OFFERS);
			// Matches rows whose OFFER_TYPE equals SPECIAL_OFFER and whose chosen flag column is
			// non-zero. No ordering is set, so the database decides which rows fill the limit.
			query.where().eq("OFFER_TYPE", OfferType.SPECIAL_OFFER).and()
			.ne(isAuthenticated ? "IS_MEMBER_PRODUCT" : "IS_USER_PRODUCT", 0);

			List<Product> offeredProducts = productDao.query(query.prepare());
			
			for (Product product : offeredProducts) {
				// Each product becomes a SpecialOfferBanner, stored here as a CoopBanner, in query
				// result order.
				specialOffers.add(SpecialOfferBanner.from(product));
			}
		} catch (SQLException e) {
			LogWrapper.e(LOG_TAG,
					"Unable to retrieve special offers from local database.",
					e);
			mLoadException = e;
		}
		return specialOffers;
	}
}
