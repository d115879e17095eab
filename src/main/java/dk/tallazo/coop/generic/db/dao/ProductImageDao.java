package dk.tallazo.coop.generic.db.dao;

import android.text.TextUtils;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.data.ImageSize;
import dk.tallazo.coop.generic.data.ProductImage;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stores ProductImages. A stored image is identified by the pair PRODUCT_ID and IMAGE_SIZE.
 */
public class ProductImageDao extends BaseDaoImpl<ProductImage, Long> {

	/**
	 * Selects:<br/>
	 * <ul>
	 * <li>_ID</li>
	 * </ul>
	 * 
	 * Query parameters:<br/>
	 * <ol>
	 * <li><b>Long</b> Product ID</li>
	 * <li><b>String .toString()</b> {@link ImageSize}</li>
	 * </ol>
	 */
	private String mQueryForIdByUniqueCombo;

	public ProductImageDao(Class<ProductImage> dataClass) throws SQLException {
		super(dataClass);
	}

	public ProductImageDao(ConnectionSource connectionSource, Class<ProductImage> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	public ProductImageDao(ConnectionSource connectionSource, DatabaseTableConfig<ProductImage> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

	/**
	 * Queries {@link ProductImage}s using its parent Product's local ID and {@link ImageSize}.
	 * 
	 * @param productId
	 * @param size
	 * @return The <b>_ID</b> of the unique {@link ProductImage} or <b>null</b> if it does not yet exist.
	 * @throws SQLException
	 */
	public Long queryForIdByUniqueCombo(Long productId, ImageSize size) throws SQLException {
		// Placeholders are the product ID, then the size's toString() value. Both arguments must
		// be non-null.
		if (TextUtils.isEmpty(mQueryForIdByUniqueCombo)) {
			final QueryBuilder<ProductImage, Long> queryBuilder = queryBuilder().selectColumns("_ID");
			queryBuilder.where().eq("PRODUCT_ID", new SelectArg()).and().eq("IMAGE_SIZE", new SelectArg());
			mQueryForIdByUniqueCombo = queryBuilder.prepareStatementString();
		}
		GenericRawResults<String[]> rawResultSet = queryRaw(mQueryForIdByUniqueCombo, productId.toString(), size.toString());
		final Long id;
		try {
			final String[] firstResult = rawResultSet.getFirstResult();
			// No matching row returns null. Only the first row is read.
			id = firstResult == null ? null : Long.valueOf(firstResult[0]);
		} finally {
			rawResultSet.close();
		}

		return id;
	}

	/**
	 * Syncs a {@link Collection} of {@link ProductImage}s.
	 * The parent Product of all given {@link ProductImage}s is expected to be <b>identical</b>.
	 * <br/>
	 * If no local copy of a {@link ProductImage} is found then it is created.
	 * If one exists then it is updated by using the ID of the local record.
	 * <b>All</b> other database records of the same Product whose {@link ImageSize} is not in the batch are then
	 * deleted, so that only the fresh records are stored.
	 * 
	 * @param images
	 * @throws SQLException
	 */
	public void createOrUpdateBatch(Collection<ProductImage> images) throws SQLException {
		// A null or empty collection does nothing, and no stored images are deleted.
		if (images != null && !images.isEmpty()) {
			final List<ImageSize> updatedSizeSet = new ArrayList<ImageSize>(images.size());
			Long productId = null;
			for (ProductImage image : images) {
				// Get the Product ID(Long) the images belong to.
				productId = image.getProduct().getId(); // for record deletion at the end
				final ImageSize imageSize = image.getSize();

				// Look up an already stored image of this size
				updatedSizeSet.add(imageSize);
				final Long imageId = queryForIdByUniqueCombo(productId, imageSize);
				if (imageId == null) {
					create(image);
				} else {
					image.setId(imageId);
					update(image);
				}
			}

			// Delete the product's images whose size is not in the batch
			final DeleteBuilder<ProductImage, Long> deleteBuilder = deleteBuilder();
			// For example, stored sizes A, B and C with a batch of A and B deletes C.
			deleteBuilder.where().eq("PRODUCT_ID", productId).and().notIn("IMAGE_SIZE", updatedSizeSet);
			deleteBuilder.delete();
		}
	}
}
