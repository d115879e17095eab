package dk.tallazo.coop.generic.db.dao;

import android.text.TextUtils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.DatabaseTableConfig;

import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.data.FavoritesList;
import dk.tallazo.coop.generic.data.Price;
import dk.tallazo.coop.generic.data.Product;
import dk.tallazo.coop.generic.data.ProductCategory;
import dk.tallazo.coop.generic.data.ProductImage;
import dk.tallazo.coop.generic.data.ShoppingList;
import dk.tallazo.coop.generic.data.ShoppingListToProductMapping;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.db.ExternalizedDaoImpl;
import dk.tallazo.coop.generic.db.ShoppingListChild;
import dk.tallazo.coop.generic.db.ShoppingListChildDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Stores Product rows and cascades to their Prices, ProductImages and ProductCategory. Each SQL
 * string is built on first use and then kept in a field for later calls.
 */
public class ProductDao extends ExternalizedDaoImpl<Product> implements ShoppingListChildDao<Product> {

	/**
	 * <ul>
	 * <li>IS_USER_PRODUCT</li>
	 * <li>IS_MEMBER_PRODUCT</li>
	 * <li>NEED_TO_BUY</li>
	 * <li>IS_BOUGHT</li>
	 * <li>FAVORITES_LIST_ID</li>
	 * </ul>
	 */
	private PreparedQuery<Product> mQueryForNonUpdatableData;

	/**
	 * Selects:<br/>
	 * <ul>
	 * <li>REGULAR_PRICE_ID</li>
	 * <li>SAVE_PRICE_ID</li>
	 * <li>SPECIAL_PRICE_ID</li>
	 * </ul>
	 * 
	 * Query parameters:<br/>
	 * <ol>
	 * <li>{@link Product#getId()}</li>
	 * </ol>
	 */
	private String mQueryForOneToOneDependencies;

	/**
	 * <ul>
	 * <li>IS_BOUGHT</li>
	 * </ul>
	 * 
	 * Query parameters:<br/>
	 * <ol>
	 * <li>boolean {@link Product#isBought()}</li>
	 * <li>{@link Product#getId()}</li>
	 * </ol>
	 */
	private String mUpdateBuyFlag;

	/**
	 * <ul>
	 * <li>IS_BOUGHT</li>
	 * <li>NEED_TO_BUY</li>
	 * </ul>
	 * 
	 * Query parameters:<br/>
	 * <ol>
	 * <li>{@link Product#getId()}</li>
	 * </ol>
	 */
	private String mResetProductCountAndIsBought;

	/**
	 * <ul>
	 * <li>NEED_TO_BUY</li>
	 * </ul>
	 * 
	 * Query parameters:<br/>
	 * <ol>
	 * <li>int {@link Product#getNeedToBuy()}</li>
	 * <li>{@link Product#getId()}</li>
	 * </ol>
	 */
	private String mUpdateNeedToBuy;

	/**
	 * <ul>
	 * <li>FAVORITES_LIST_ID</li>
	 * </ul>
	 * 
	 * Query parameters:<br/>
	 * <ol>
	 * <li>{@link FavoritesList#getId() parent} FavoritesList ID</li>
	 * <li>{@link Product#getId()}</li>
	 * </ol>
	 */
	private String mUpdateFavorites;

	/**
	 * Select:<br/>
	 * <ul>
	 * <li>IS_USER_PRODUCT</li>
	 * </ul>
	 * 
	 * Query parameters:<br/>
	 * <ol>
	 * <li>{@link Product#getId()}</li>
	 * </ol>
	 */
	private String mBelongsUserQuery;

	/**
	 * Select:<br/>
	 * <ul>
	 * <li>IS_MEMBER_PRODUCT</li>
	 * </ul>
	 * 
	 * Query parameters:<br/>
	 * <ol>
	 * <li>{@link Product#getId()}</li>
	 * </ol>
	 */
	private String mBelongsMemberQuery;

	@SuppressWarnings("javadoc")
	public ProductDao(Class<Product> dataClass) throws SQLException {
		super(dataClass);
	}

	@SuppressWarnings("javadoc")
	public ProductDao(ConnectionSource connectionSource, Class<Product> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	@SuppressWarnings("javadoc")
	public ProductDao(ConnectionSource connectionSource, DatabaseTableConfig<Product> tableConfig) throws SQLException {
		super(connectionSource, tableConfig);
	}

	/**
	 * Marks the product as a user product, then creates or updates it inside one transaction. A
	 * null product makes no database call and returns a status with both flags false and count 0.
	 */
	public CreateOrUpdateStatus deepCreateOrUpdateAsUser(final Product product) throws SQLException {
		final CreateOrUpdateStatus status;
		if (product == null) {
			status = new CreateOrUpdateStatus(false, false, 0);
		} else {
			product.setIsUser(true);
			status = TransactionManager.callInTransaction(connectionSource, new Callable<CreateOrUpdateStatus>() {
				@Override
				public CreateOrUpdateStatus call() throws Exception {
					return deepCreateOrUpdateInternal(product);
				}
			});
		}
		return status;
	}

	/**
	 * Same as deepCreateOrUpdateAsUser, but sets the member flag instead of the user flag.
	 */
	public CreateOrUpdateStatus deepCreateOrUpdateAsMember(final Product product) throws SQLException {
		final CreateOrUpdateStatus status;
		if (product == null) {
			status = new CreateOrUpdateStatus(false, false, 0);
		} else {
			product.setIsMember(true);
			status = TransactionManager.callInTransaction(connectionSource, new Callable<CreateOrUpdateStatus>() {
				@Override
				public CreateOrUpdateStatus call() throws Exception {
					return deepCreateOrUpdateInternal(product);
				}
			});
		}
		return status;
	}

	/**
	 * @see #deleteCascade(List)
	 */
	public int deleteCascade(Long... ids) throws SQLException {
		// the deletion removes IDs from the list, so it must be modifiable
		return deleteCascade(new ArrayList<Long>(Arrays.asList(ids)));
	}

	/**
	 * @see #deleteCascadeByExternalId(List)
	 */
	public int deleteCascadeByExternalId(Long... ids) throws SQLException {
		// The list from Arrays.asList is only read here. The local IDs passed on to deleteCascade
		// are collected into a new ArrayList, which can be modified.
		return deleteCascadeByExternalId(Arrays.asList(ids));
	}

	/**
	 * <p>Safely deletes {@link Product}s identified by their local ID ("_ID").
	 * 
	 * @param ids
	 *            - They should only be the {@link Product} local IDs.
	 * @return the number of actual {@link Product}s deleted.
	 * @throws SQLException
	 */
	public int deleteCascade(final List<Long> ids) throws SQLException {
		final int i;
		// A null or empty list returns 0 without opening a transaction.
		if (ids == null || ids.isEmpty()) {
			i = 0;
		} else {
			// Prices, images and product rows are deleted in one transaction. An exception rolls
			// back the whole cascade.
			i = TransactionManager.callInTransaction(connectionSource, new Callable<Integer>() {
				@Override
				public Integer call() throws Exception {
					return deleteCascadeInternal(ids);
				}
			});
		}
		return i;
	}

	/**
	 * <p>Safely deletes {@link Product}s identified by their "EXTERNAL_ID".
	 * 
	 * @param externalIds
	 * @return the number of actual {@link Product}s deleted.
	 * @throws SQLException
	 * @see #deleteCascade(List)
	 */
	public int deleteCascadeByExternalId(List<Long> externalIds) throws SQLException {
		int i = 0;
		if (externalIds != null && !externalIds.isEmpty()) {
			// Maps external IDs to local _IDs. External IDs with no stored row are dropped, so the
			// result can be lower than externalIds.size().
			final QueryBuilder<Product, Long> selectLocalIdsBuilder = queryBuilder();
			selectLocalIdsBuilder.selectColumns("_ID").where().in("EXTERNAL_ID", externalIds);
			final GenericRawResults<String[]> rawResultSet = queryRaw(selectLocalIdsBuilder.prepareStatementString());
			final List<Long> localIds = new ArrayList<Long>(externalIds.size());
			try {
				for (final String[] ss : rawResultSet) {
					localIds.add(Long.valueOf(ss[0]));
				}
			} finally {
				// Closed in finally so the cursor is released even if an ID fails to parse.
				rawResultSet.close();
			}
			// If no row matched, localIds is empty and deleteCascade returns 0.
			i = deleteCascade(localIds);
		}
		return i;
	}

	@Override
	public void toggleBuyFlag(ShoppingListChild product) throws SQLException {
		// Placeholders are bound in order: the IS_BOUGHT value, then the _ID.
		if (TextUtils.isEmpty(mUpdateBuyFlag)) {
			final UpdateBuilder<Product, Long> updateStmt = updateBuilder();
			updateStmt.updateColumnValue("IS_BOUGHT", new SelectArg());
			updateStmt.where().eq("_ID", new SelectArg());
			mUpdateBuyFlag = updateStmt.prepareStatementString();
		}

		// set the new bought state
		product.setIsBought(!product.isBought());

		// The object is flipped before the write, so the new value is stored. For example, false
		// becomes true and "1" is bound.
		updateRaw(mUpdateBuyFlag, String.valueOf(product.getIsBought()), String.valueOf(product.getId()));
	}

	@Override
	public void updateNeedToBuy(ShoppingListChild product) throws SQLException {
		// Zero is accepted. A negative count throws before any statement is built or run.
		if (product.getNeedToBuy() < 0) {
			throw new SQLException("NEED_TO_BUY counter must be a positive INTEGER");
		}
		if (TextUtils.isEmpty(mUpdateNeedToBuy)) {
			final UpdateBuilder<Product, Long> updateStmt = updateBuilder();
			updateStmt.updateColumnValue("NEED_TO_BUY", new SelectArg());
			updateStmt.where().eq("_ID", new SelectArg());
			mUpdateNeedToBuy = updateStmt.prepareStatementString();
		}
		updateRaw(mUpdateNeedToBuy, String.valueOf(product.getNeedToBuy()), String.valueOf(product.getId()));
	}

	@Override
	public void addToShoppingList(final ShoppingListChild product) throws SQLException {
		// Throws IllegalArgumentException for anything that is not a Product, so the cast inside
		// the transaction cannot fail.
		validateInput(product);

		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				addToShoppingListInternal((Product) product);
				return null;
			}
		});
	}

	@Override
	public void removeFromShoppingList(final ShoppingListChild product) throws SQLException {
		validateInput(product);

		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				removeFromShoppingListInternal((Product) product);
				return null;
			}
		});
	}

	@Override
	public void addToFavorites(ShoppingListChild product) throws SQLException {
		validateInput(product);
		final DatabaseHelper dbHelper = CoopApplication.getInstance().getDatabaseHelper();
		final FavoritesListDao favoritesListDao = dbHelper.getDao(FavoritesList.class);
		// Products are always linked to the default FavoritesList.
		final FavoritesList favoritesList = favoritesListDao.queryForDefault();

		// Binds the list ID first, then the product _ID.
		final int updated = updateRaw(getUpdateFavoritesStmt(), String.valueOf(favoritesList.getId()),
				String.valueOf(product.getId()));
		// The in-memory link changes only when a row matched, so an unknown _ID leaves the object
		// as it was.
		if (updated > 0) {
			product.setFavoritesList(favoritesList);
		}
	}

	@Override
	public void removeFromFavorites(ShoppingListChild product) throws SQLException {
		validateInput(product);

		// Reuses the favorites statement with null as the list argument to unset the link.
		final int updated = updateRaw(getUpdateFavoritesStmt(), null, String.valueOf(product.getId()));
		if (updated > 0) {
			product.setFavoritesList(null);
		}
	}

	/**
	 * A <b>deep</b> createOrUpdate because it will also create, or update, the dependencies of the {@link Product}.
	 * If none exists with the same {@link Product#getExternalId()} then a totally new {@link Product} will be created
	 * with three new {@link Price Prices} (regular, save, special). If a {@link Product} with the same External ID
	 * exists then it will be <b>updated</b> and the three previously linked {@link Price}s will be <b>updated</b>
	 * using the IDs already stored in the database.
	 * 
	 * @param product
	 * @return
	 * @throws SQLException
	 */
	CreateOrUpdateStatus deepCreateOrUpdateInternal(Product product) throws SQLException {
		// The external ID decides create or update. On update, the stored local ID is copied onto
		// the product so update() targets the existing row.
		final Long localId = queryForIdByExternalId(product.getExternalId());
		final CreateOrUpdateStatus status;
		if (localId == null) {
			status = new CreateOrUpdateStatus(true, false, deepCreateInternal(product));
		} else {
			product.setId(localId);
			status = new CreateOrUpdateStatus(false, true, deepUpdateInternal(product));
		}

		return status;
	}

	/**
	 * Prices and the category are written before the product, so the product row can reference
	 * them. Images are written after, because they reference the product. getProductImages() must
	 * not be null.
	 */
	int deepCreateInternal(Product product) throws SQLException {
		final DatabaseHelper dbHelper = CoopApplication.getInstance().getDatabaseHelper();
		final ProductCategoryDao categoryDao = dbHelper.getDao(ProductCategory.class);
		final PriceDao priceDao = dbHelper.getDao(Price.class);
		final ProductImageDao imageDao = dbHelper.getDao(ProductImage.class);

		priceDao.create(product.getRegularPrice());
		priceDao.create(product.getSavePrice());
		priceDao.create(product.getSpecialPrice());

		categoryDao.createIfNotExistsByName(product.getCategory());

		final int createdProducts = create(product);

		final Collection<ProductImage> productImages = product.getProductImages();
		for (ProductImage image : productImages) {
			imageDao.create(image);
		}

		return createdProducts;
	}

	/**
	 * Incoming data replaces the catalogue fields. Local state (bought, need-to-buy, favorites) is
	 * carried over from the stored row.
	 */
	int deepUpdateInternal(Product product) throws SQLException {
		final DatabaseHelper dbHelper = CoopApplication.getInstance().getDatabaseHelper();
		final ProductCategoryDao categoryDao = dbHelper.getDao(ProductCategory.class);
		final PriceDao priceDao = dbHelper.getDao(Price.class);
		final ProductImageDao imageDao = dbHelper.getDao(ProductImage.class);
		final long productId = product.getId();

		final Product exisingProduct = queryForNonUpdatableData(productId);
		if (exisingProduct != null) {
			final boolean updateAsUser = product.isUser();
			final boolean updateAsMember = product.isMember();
			// Each role keeps the other's stored flag. For example, a stored member product
			// updated as a user ends with both flags true.
			if (updateAsUser) {
				product.setIsMember(exisingProduct.getIsMember());
			}
			if (updateAsMember) {
				product.setIsUser(exisingProduct.getIsUser());
			}

			product.setIsBought(exisingProduct.getIsBought());
			product.setNeedToBuy(exisingProduct.getNeedToBuy());
			product.setFavoritesList(exisingProduct.getFavoritesList());
		}

		// Reuses the stored price IDs so the three prices are updated in place rather than
		// duplicated. Expects the row for productId to exist.
		if (TextUtils.isEmpty(mQueryForOneToOneDependencies)) {
			final QueryBuilder<Product, Long> builder = queryBuilder();
			builder.selectColumns("REGULAR_PRICE_ID", "SAVE_PRICE_ID", "SPECIAL_PRICE_ID").where().eq("_ID", new SelectArg());
			mQueryForOneToOneDependencies = builder.prepareStatementString();
		}
		final GenericRawResults<String[]> rawResultSet = queryRaw(mQueryForOneToOneDependencies, String.valueOf(productId));
		try {
			final String[] resultRow = rawResultSet.getFirstResult();
			final long regularPriceId = Long.parseLong(resultRow[0]);
			final long savePriceId = Long.parseLong(resultRow[1]);
			final long specialPriceId = Long.parseLong(resultRow[2]);

			final Price regularPrice = product.getRegularPrice();
			regularPrice.setId(regularPriceId);
			priceDao.update(regularPrice);

			final Price savePrice = product.getSavePrice();
			savePrice.setId(savePriceId);
			priceDao.update(savePrice);

			final Price specialPrice = product.getSpecialPrice();
			specialPrice.setId(specialPriceId);
			priceDao.update(specialPrice);
		} finally {
			rawResultSet.close();
		}

		categoryDao.createIfNotExistsByName(product.getCategory());

		final int updatedProducts = update(product);
		// Runs after the product update. Stored images whose size is absent from the batch are
		// deleted.
		imageDao.createOrUpdateBatch(product.getProductImages());

		return updatedProducts;
	}

	/**
	 * Products still in a shopping list or in favorites are removed from ids by moveToSafeList and
	 * kept. If all of them are kept, nothing is deleted and 0 is returned.
	 */
	int deleteCascadeInternal(List<Long> ids) throws SQLException {
		int deletedProducts = 0;
		final DatabaseHelper dbHelper = CoopApplication.getInstance().getDatabaseHelper();
		final ProductCategoryDao categoryDao = dbHelper.getDao(ProductCategory.class);
		final PriceDao priceDao = dbHelper.getDao(Price.class);
		final ProductImageDao imageDao = dbHelper.getDao(ProductImage.class);

		moveToSafeList(ids, dbHelper);

		if (!ids.isEmpty()) {
			final QueryBuilder<Product, Long> oneToOneRelationsQueryBuilder = queryBuilder();
			// The three price IDs per product are read before the product rows are deleted, since
			// that deletion removes the references. For example, two products give six price IDs.
			oneToOneRelationsQueryBuilder.selectColumns("REGULAR_PRICE_ID", "SAVE_PRICE_ID", "SPECIAL_PRICE_ID").where().in("_ID", ids);
			final GenericRawResults<String[]> rawResultSet = queryRaw(oneToOneRelationsQueryBuilder.prepareStatementString());
			final List<Long> priceIds = new ArrayList<Long>();
			try {
				for (final String[] row : rawResultSet) {
					priceIds.add(Long.valueOf(row[0]));
					priceIds.add(Long.valueOf(row[1]));
					priceIds.add(Long.valueOf(row[2]));
				}
			} finally {
				rawResultSet.close();
			}
			priceDao.deleteIdsSafeInternal(priceIds);

			// Images are deleted by their PRODUCT_ID before the products themselves.
			final DeleteBuilder<ProductImage, Long> deleteImagesBuilder = imageDao.deleteBuilder();
			deleteImagesBuilder.where().in("PRODUCT_ID", ids);
			deleteImagesBuilder.delete();

			deletedProducts = deleteIds(ids);

			// clean up ProductCategories once Products were deleted
			if (deletedProducts > 0) {
				categoryDao.cleanupInternal();
			}
		}
		return deletedProducts;
	}

	/**
	 * Links the product to the default ShoppingList, then stores its NEED_TO_BUY. A negative count
	 * throws inside the transaction opened by addToShoppingList.
	 */
	void addToShoppingListInternal(Product product) throws SQLException {
		final DatabaseHelper dbHelper = CoopApplication.getInstance().getDatabaseHelper();
		final ShoppingListDao shoppingListDao = dbHelper.getDao(ShoppingList.class);
		final ShoppingList shoppingList = shoppingListDao.queryForDefault();
		final Collection<ShoppingListToProductMapping> mapping = product.getShoppingListToProductMapping();

		// first mapping
		mapping.add(new ShoppingListToProductMapping(shoppingList, product));

		// set/update need_to_buy
		updateNeedToBuy(product);
	}

	/**
	 * Removes only the first mapping to the default ShoppingList; mappings to other lists stay.
	 * IS_BOUGHT and NEED_TO_BUY are then reset to 0.
	 */
	void removeFromShoppingListInternal(Product product) throws SQLException {
		final DatabaseHelper dbHelper = CoopApplication.getInstance().getDatabaseHelper();
		final ShoppingListDao shoppingListDao = dbHelper.getDao(ShoppingList.class);
		final long shoppingListId = shoppingListDao.queryForDefaultId(); // could be cached

		final Iterator<ShoppingListToProductMapping> mappingIterator = product.getShoppingListToProductMapping().iterator();
		while (mappingIterator.hasNext()) {
			final ShoppingListToProductMapping mapping = mappingIterator.next();
			final ShoppingList shoppingList = mapping.getShoppingList();
			if (shoppingListId == shoppingList.getId()) {
				mappingIterator.remove();
				break;
			}
		}

		// remove [is_bought, need_to_buy]
		if (TextUtils.isEmpty(mResetProductCountAndIsBought)) {
			final UpdateBuilder<Product, Long> resetBuilder = updateBuilder();
			resetBuilder.updateColumnValue("IS_BOUGHT", 0);
			resetBuilder.updateColumnValue("NEED_TO_BUY", 0);
			resetBuilder.where().eq("_ID", new SelectArg());
			mResetProductCountAndIsBought = resetBuilder.prepareStatementString();
		}
		updateRaw(mResetProductCountAndIsBought, String.valueOf(product.getId()));
	}

	/**
	 * Counts rows with this _ID and a nonzero IS_USER_PRODUCT. An unknown ID counts 0 and returns
	 * false. The read-only connection is always released.
	 */
	boolean belongsUser(long productId) throws SQLException {
		final DatabaseConnection connection = connectionSource.getReadOnlyConnection();
		try {
			if (TextUtils.isEmpty(mBelongsUserQuery)) {
				final QueryBuilder<Product, Long> queryBuilder = queryBuilder();
				queryBuilder.setCountOf(true);
				queryBuilder.where().eq("_ID", new SelectArg()).and().ne("IS_USER_PRODUCT", 0);
				mBelongsUserQuery = queryBuilder.prepareStatementString();
			}
			// The ID field type is used to bind productId to the placeholder.
			return connection.queryForLong(mBelongsUserQuery, new Object[]{productId}, new FieldType[]{tableInfo
					.getIdField()}) == 0l ? false : true;
		} finally {
			connectionSource.releaseConnection(connection);
		}
	}

	/**
	 * Same as belongsUser, but tests IS_MEMBER_PRODUCT.
	 */
	boolean belongsMember(long productId) throws SQLException {
		final DatabaseConnection connection = connectionSource.getReadOnlyConnection();
		try {
			if (TextUtils.isEmpty(mBelongsMemberQuery)) {
				final QueryBuilder<Product, Long> queryBuilder = queryBuilder();
				queryBuilder.setCountOf(true);
				queryBuilder.where().eq("_ID", new SelectArg()).and().ne("IS_MEMBER_PRODUCT", 0);
				mBelongsMemberQuery = queryBuilder.prepareStatementString();
			}
			return connection.queryForLong(mBelongsMemberQuery, new Object[]{productId}, new FieldType[]{tableInfo
					.getIdField()}) == 0l ? false : true;
		} finally {
			connectionSource.releaseConnection(connection);
		}
	}

	/**
	 * Shared by addToFavorites and removeFromFavorites. Placeholders are the list ID, then the
	 * product _ID.
	 */
	private String getUpdateFavoritesStmt() throws SQLException {
		if (TextUtils.isEmpty(mUpdateFavorites)) {
			final UpdateBuilder<Product, Long> updateStmt = updateBuilder();
			updateStmt.updateColumnValue("FAVORITES_LIST_ID", new SelectArg());
			updateStmt.where().eq("_ID", new SelectArg());
			mUpdateFavorites = updateStmt.prepareStatementString();
		}
		return mUpdateFavorites;
	}

	private void validateInput(Object product) throws IllegalArgumentException {
		if (!(product instanceof Product)) {
			throw new IllegalArgumentException("This DAO can serve only Products.");
		}
	}

	/**
	 * The PreparedQuery is kept and only its argument at index 0 (the _ID) is reset. Returns null
	 * when no row matches. Only the five selected columns are filled in the result.
	 */
	private Product queryForNonUpdatableData(long productId) throws SQLException {
		if (mQueryForNonUpdatableData == null) {
			final QueryBuilder<Product, Long> queryBuilder = queryBuilder();
			queryBuilder.selectColumns("IS_USER_PRODUCT", "IS_MEMBER_PRODUCT", "NEED_TO_BUY", "IS_BOUGHT", "FAVORITES_LIST_ID").where().eq(
					"_ID", new SelectArg());
			mQueryForNonUpdatableData = queryBuilder.prepare();
		}
		mQueryForNonUpdatableData.setArgumentHolderValue(0, productId);
		return queryForFirst(mQueryForNonUpdatableData);
	}

	/**
	 * <p>{@link Product} deletions require that the {@link Product} we delete exists in neither a {@link ShoppingList} nor in
	 * the {@link FavoritesList}.
	 * This pre-processing step scans the {@code productIds} provided and if it finds
	 * {@link Product} IDs NOT suitable for deletion (that belong to a {@link ShoppingList} or to the {@link FavoritesList}) it
	 * changes their "IS_USER_PRODUCT", "IS_MEMBER_PRODUCT" flags to <b>false</b> instead.
	 * 
	 * @param productIds
	 *            - a {@link List} of {@link Long} values whose members will be checked against the {@link ShoppingList}s
	 *            and the {@link FavoritesList}.
	 *            WARNING: It is very important that this {@link List} is <b>modifiable</b>. The {@link Product} IDs found in
	 *            either list are removed from it.
	 * @param dbHelper
	 *            the {@link DatabaseHelper} used to get the DAOs.
	 * @throws SQLException
	 */
	private void moveToSafeList(List<Long> productIds, DatabaseHelper dbHelper) throws SQLException {
		final ShoppingListToProductMappingDao mappingDao = dbHelper.getDao(ShoppingListToProductMapping.class);
		final QueryBuilder<ShoppingListToProductMapping, Long> queryForShoppingListDependencies = mappingDao.queryBuilder()
				.selectColumns("PRODUCT_ID");
		queryForShoppingListDependencies.where().in("PRODUCT_ID", productIds);
		// Grouping gives each product once, even if it is in several shopping lists.
		queryForShoppingListDependencies.groupBy("PRODUCT_ID");
		final GenericRawResults<String[]> rawShoppingListDependencies = mappingDao.queryRaw(queryForShoppingListDependencies
				.prepareStatementString());
		final List<Long> safeProductList = new ArrayList<Long>();
		try {
			for (final String[] ss : rawShoppingListDependencies) {
				final Long productId = Long.valueOf(ss[0]);
				// productId is a Long, so this is remove(Object). It removes the ID by value, not
				// by index.
				productIds.remove(productId);
				safeProductList.add(productId);
			}
		} finally {
			rawShoppingListDependencies.close();
		}

		final QueryBuilder<Product, Long> queryForFavoriteListDependencies = queryBuilder().selectColumns("_ID");
		// Only IDs left after the shopping-list pass are checked, so a product found in both is
		// added to safeProductList once.
		queryForFavoriteListDependencies.where().in("_ID", productIds).and().isNotNull("FAVORITES_LIST_ID");
		final GenericRawResults<String[]> rawFavoriteListDependencies = queryRaw(queryForFavoriteListDependencies
				.prepareStatementString());
		try {
			for (final String[] ss : rawFavoriteListDependencies) {
				final Long productId = Long.valueOf(ss[0]);
				productIds.remove(productId);
				safeProductList.add(productId);
			}
		} finally {
			rawFavoriteListDependencies.close();
		}

		// Mark those kept in a list as neither user nor member products
		if (!safeProductList.isEmpty()) {
			// Kept products stay in the table but stop counting as user or member products.
			UpdateBuilder<Product, Long> resetProductTypeStmt = updateBuilder();
			resetProductTypeStmt.updateColumnValue("IS_USER_PRODUCT", 0);
			resetProductTypeStmt.updateColumnValue("IS_MEMBER_PRODUCT", 0);
			resetProductTypeStmt.where().in("_ID", safeProductList);
			resetProductTypeStmt.update();
		}
	}
}
