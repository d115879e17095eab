/*
 * Shows the shopping list as a sectioned list and moves its database writes to a background
 * handler thread. onActivityCreated installs the sectioned adapter and starts the shopping list
 * loader. onLoadFinished rebuilds one section per item type, stores the offer ids in mOfferIds,
 * then restarts the favorites count loader, whose result enables the favorites menu item and
 * finally shows the list. Tapping a row sends a bought-toggle request to the worker, which passes
 * it back to the UI handler so the row can be moved; removals are sent to the worker and the row
 * is dropped at once. The worker thread starts in onCreate and is asked to quit in onDestroy.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.imageloader.ImageLoader;
import com.google.android.imageloader.ImageLoader.BindResult;
import com.google.android.imageloader.ImageLoader.Callback;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.activities.FavoriteListActivity;
import dk.tallazo.coop.generic.activities.ProductDetailsActivity;
import dk.tallazo.coop.generic.activities.ShoppingListEditActivity;
import dk.tallazo.coop.generic.activities.ShoppingListSearchActivity;
import dk.tallazo.coop.generic.adapters.StickySectionedAdapter;
import dk.tallazo.coop.generic.adapters.StickySectionedAdapter.SectionAdapter;
import dk.tallazo.coop.generic.core.ArrayUtils;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.core.async.BaseWorkerHandler;
import dk.tallazo.coop.generic.core.async.BaseWorkerHandler.WorkerHandlerRequest;
import dk.tallazo.coop.generic.core.oauth.CoopAuthUtils;
import dk.tallazo.coop.generic.data.ImageSize;
import dk.tallazo.coop.generic.data.Price;
import dk.tallazo.coop.generic.data.Product;
import dk.tallazo.coop.generic.data.ProductImage;
import dk.tallazo.coop.generic.data.loader.CountFavoritesDbLoader;
import dk.tallazo.coop.generic.data.loader.ShoppingListDataLoader;
import dk.tallazo.coop.generic.db.ShoppingListChild;
import dk.tallazo.coop.generic.db.ShoppingListChild.ItemType;
import dk.tallazo.coop.generic.db.ShoppingListChildDao;
import dk.tallazo.coop.generic.db.ShoppingListDaoFactory;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * A class can implement LoaderCallbacks only once, so the fragment itself handles the shopping
 * list map and the favorites count uses the separate CountFavoritesLoaderCallback object.
 */
public class ShoppingListFragment extends DirtyStickyListFragment implements LoaderCallbacks<Map<ItemType, List<ShoppingListChild>>> {

	public static final String FRAGMENT_TAG = "shopping_list";

	/**
	 * Both loaders share the fragment's LoaderManager, so their ids must differ.
	 */
	private static final int SHOPPING_LIST_LOADER = 10;
	private static final int COUNT_FAVORITES_LOADER = 20;

	/**
	 * Message codes for WorkerHandler; they are also passed to the BaseWorkerHandler constructor.
	 */
	private static final int MSG_TOGGLE_BOUGHT = 1;
	private static final int MSG_DELETE_FROM_LIST = 2;

	static final String LOG_TAG = ShoppingListFragment.class.getSimpleName();

	private static final String WORKER_THREAD_NAME = ShoppingListFragment.class.getSimpleName() + "Worker";

	private StickySectionedAdapter<ShoppingListChild> mContentAdapter;

	private CountFavoritesLoaderCallback mCountFavoritesCallback;
	private HandlerThread mWorkerThread;
	private WorkerHandler mWorkerHandler;
	private Handler mUiHandler;

	/**
	 * Ids of the offer section's items in row order. The details screen gets this array with a row
	 * position, so its order must match the rows. It is rebuilt on each load and adjusted on
	 * toggle and remove.
	 */
	private long[] mOfferIds;
	/**
	 * Read by onPrepareOptionsMenu to enable menu items; it is set only after the favorites count
	 * load finishes.
	 */
	private boolean mHasFavorites;
	private boolean mHasShoppingItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mCountFavoritesCallback = new CountFavoritesLoaderCallback();

		mUiHandler = new Handler(Looper.getMainLooper());

		// Database work for taps and removals runs on this thread, not the main one.
		mWorkerThread = new HandlerThread(WORKER_THREAD_NAME);

		mWorkerThread.start();
		// getLooper() waits until the worker's looper is ready, so mWorkerHandler is set during
		// onCreate itself.
		mWorkerHandler = new WorkerHandler(mWorkerThread.getLooper());
	}

	@Override
	public void onDestroy() {
		// Asks the worker handler to quit; the worker also calls tryQuit(false) after every
		// message it handles.
		mWorkerHandler.tryQuit(true);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_shopping_list, container, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The fragment has action bar menu items.
		setHasOptionsMenu(true);

		// The adapter must exist before initLoader below, because onLoadFinished fills it.
		setListAdapter(mContentAdapter = new StickySectionedAdapter<ShoppingListChild>(getActivity()));

		// The list stays hidden until CountFavoritesLoaderCallback.onLoadFinished calls
		// setListShown(true), after both loads.
		setListShown(false);
		// Begin content load.
		getLoaderManager().initLoader(SHOPPING_LIST_LOADER, null, this);
	}

	@Override
	protected int getDirtyEvent() {
		return 2;
	}

	@Override
	protected String getDirtySubscriber() {
		return FRAGMENT_TAG;
	}

	@Override
	protected void onDirty() {
		// restartLoader, not initLoader, so an existing loader runs a fresh query instead of
		// returning its old result.
		getLoaderManager().restartLoader(SHOPPING_LIST_LOADER, null, this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.shopping_list, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem shareItem = menu.findItem(R.id.menu_share_item);
		MenuItem editItem = menu.findItem(R.id.menu_edit_item);
		MenuItem favoritesItem = menu.findItem(R.id.menu_favorites_item);

		// These flags may have changed since the menu was built; invalidateOptionsMenu calls lead
		// back here.
		shareItem.setEnabled(mHasShoppingItems);
		editItem.setEnabled(mHasShoppingItems);
		favoritesItem.setEnabled(mHasFavorites);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		int itemId = item.getItemId();

		if (itemId == R.id.menu_share_item) {
			shareShoppingList();
		} else if (itemId == R.id.menu_search_item) {
			Intent intent = new Intent(getActivity().getApplicationContext(), ShoppingListSearchActivity.class);
			startActivity(intent);
		} else if (itemId == R.id.menu_edit_item) {
			Intent intent = new Intent(getActivity().getApplicationContext(), ShoppingListEditActivity.class);
			startActivity(intent);
		} else if (itemId == R.id.menu_favorites_item) {
			Intent intent = new Intent(getActivity().getApplicationContext(), FavoriteListActivity.class);
			startActivity(intent);
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onListItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// Item and section are captured now, because the request finishes later on another
		// message.
		final ShoppingListChild item = mContentAdapter.getItem(position);
		final int sectionIndex = mContentAdapter.getSectionIndex(position);

		// The request carries mUiHandler, whose looper is the main one, so that onFinished can
		// touch the adapter.
		WorkerHandlerRequest<ShoppingListChild> request = new WorkerHandlerRequest<ShoppingListChild>(item, mUiHandler) {

			@Override
			public void onFinished() {
				// Remove the item.
				mContentAdapter.setNotifyOnChange(false);
				mContentAdapter.remove(sectionIndex, item);
				// Now add to the start/end of the section to make it bubble up.
				if (item.isBought()) {
					mContentAdapter.add(sectionIndex, item);
				} else {
					mContentAdapter.insert(sectionIndex, 0, item);
				}
				if (item.getShoppingListItemType() == ItemType.OFFER) {
					// The position captured at click time is mapped to an index within its
					// section, and the same move is applied to mOfferIds so the id order keeps
					// matching the offer rows.
					int index = mContentAdapter.getPositionInSection(position);
					if (item.isBought()) {
						ShoppingListFragment.this.mOfferIds = ArrayUtils.swapToLast(index, ShoppingListFragment.this.mOfferIds);
					} else {
						ShoppingListFragment.this.mOfferIds = ArrayUtils.swapToFirst(index, ShoppingListFragment.this.mOfferIds);
					}
				}
				mContentAdapter.notifyDataSetChanged();
			}
		};
		// Toggle the flag in the database on the worker thread; the UI is updated once it finishes.
		Message msg = mWorkerHandler.obtainMessage(MSG_TOGGLE_BOUGHT, request);
		msg.sendToTarget();
	}

	@Override
	public Loader<Map<ItemType, List<ShoppingListChild>>> onCreateLoader(int id, Bundle args) {
		return new ShoppingListDataLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Map<ItemType, List<ShoppingListChild>>> loader,
			Map<ItemType, List<ShoppingListChild>> shoppingList) {

		// Clearing only when sections exist means the first load starts from the new, empty
		// adapter.
		if (mContentAdapter.getSectionCount() > 0) {
			mContentAdapter.clear();
		}

		// The order of these calls sets the section order on screen and in the shared text:
		// custom, offers, ingredients, catalogue.
		addShoppingListSection(getString(R.string.sl_section_custom), shoppingList.get(ItemType.CUSTOM), null);

		List<ShoppingListChild> offerItems = shoppingList.get(ItemType.OFFER);

		// One slot per offer row, filled in list order; e.g. offers with ids 7, 3 give [7, 3].
		mOfferIds = new long[offerItems.size()];

		int index = 0;

		for (ShoppingListChild product : offerItems) {
			mOfferIds[index++] = product.getId();
		}

		addShoppingListSection(getString(R.string.sl_section_offers), offerItems, new RequestDetailsListener() {

			@Override
			public void onDetailsRequested(int position, ShoppingListChild data) {
				Context context = getActivity().getApplicationContext();
				Intent intent = new Intent(context, ProductDetailsActivity.class);

				// The whole id array and the row position are both sent, so the details screen can
				// start at the tapped offer.
				intent.putExtra("product_ids", mOfferIds);
				intent.putExtra("current_product_position", position);

				startActivity(intent);
			}
		});

		addShoppingListSection(getString(R.string.sl_section_ingredients), shoppingList.get(ItemType.INGREDIENT), null);

		addShoppingListSection(getString(R.string.sl_section_catalogue), shoppingList.get(ItemType.CATALOG_OFFER), null);

		mContentAdapter.notifyDataSetChanged();

		// Share and edit are enabled only when at least one section has rows.
		mHasShoppingItems = !mContentAdapter.isEmpty();

		// The favorites count is chained after every content load, and its callback shows the
		// list.
		getLoaderManager().restartLoader(COUNT_FAVORITES_LOADER, null, mCountFavoritesCallback);
	}

	@Override
	public void onLoaderReset(Loader<Map<ItemType, List<ShoppingListChild>>> loader) {
	}

	private void addShoppingListSection(String sectionName, List<ShoppingListChild> items,
			RequestDetailsListener requestDetailsListener) {
		// A null or empty list adds no section, so a type with no items gets no header.
		if (items != null && items.size() > 0) {
			mContentAdapter.addSection(
					sectionName,
					new ShoppingListAdapter(items, requestDetailsListener, new RemoveItemListener() {

						@SuppressLint("NewApi")
						@Override
						public void onRemoved(int position, ShoppingListChild data) {
							// Async database deletion.
							Message msg = mWorkerHandler.obtainMessage(MSG_DELETE_FROM_LIST, data);
							msg.sendToTarget();

							if (data.getShoppingListItemType() == ItemType.OFFER) {
								// position is the row's position as passed to this section
								// adapter's getView.
								mOfferIds = ArrayUtils.remove(position, mOfferIds);
							}

							// This runs before ShoppingListAdapter removes the row, so a count of
							// 1 still includes the row being removed and means the list is about
							// to be empty.
							if (mContentAdapter.getCount() == 1) {
								// we removed the last item. No longer can share...
								mHasShoppingItems = false;
								// Rebuilds the menu so onPrepareOptionsMenu disables share and
								// edit.
								getSherlockActivity().invalidateOptionsMenu();
							}
						}
					}));
		}
	}

	private void shareShoppingList() {
		String shoppingListText = shoppingListToString();

		// The text is empty only when the adapter has no sections; then no chooser is opened.
		if (!TextUtils.isEmpty(shoppingListText)) {
			Intent intent = new Intent(Intent.ACTION_SEND);

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sl_share_subject));
			intent.putExtra(Intent.EXTRA_TEXT, shoppingListText);

			Intent shareChooser = Intent.createChooser(intent, getString(R.string.sl_share));

			startActivity(shareChooser);
		}
	}

	private String shoppingListToString() {
		int sectionCount = mContentAdapter.getSectionCount();
		StringBuilder builder = new StringBuilder();

		// The share header comes before the first section, and a blank line comes before each
		// later one.
		for (int i = 0; i < sectionCount; ++i) {
			if (i == 0) {
				builder.append(getString(R.string.sl_share_header)).append('\n').append('\n');
			} else {
				builder.append('\n');
			}

			SectionAdapter<?> sectionAdapter = mContentAdapter.getSectionAdapter(i);
			int adapterSize = sectionAdapter.getCount();

			// Each non-empty section adds its header line, then one line per item.
			if (adapterSize > 0) {
				CharSequence sectionHeader = mContentAdapter.getSectionHeader(i);

				builder.append(sectionHeader).append('\n');

				for (int j = 0; j < adapterSize; ++j) {
					ShoppingListChild item = (ShoppingListChild) sectionAdapter.getItem(j);

					String title = item.getTitleClient();

					if (!TextUtils.isEmpty(title)) {
						// Items with an empty title are skipped. For title "Milk" with needToBuy
						// 2, this writes "- Milk (2)".
						builder.append("- ").append(title).append(' ').append('(').append(item.getNeedToBuy()).append(')')
								.append('\n');
					}
				}
			}
		}
		return builder.toString();
	}

	/**
	 * Static, so queued messages hold no reference to the fragment; it runs on the looper it was
	 * given, which is the worker thread's.
	 */
	private static class WorkerHandler extends BaseWorkerHandler {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TOGGLE_BOUGHT:
				WorkerHandlerRequest<ShoppingListChild> data = (WorkerHandlerRequest<ShoppingListChild>) msg.obj;
				// SQLException is logged inside toggleBuyFlag, and postFinish runs only when the
				// database update succeeded, so the UI moves the item only then.
				if (toggleBuyFlag(data.getData())) {
					data.postFinish();
				}
				tryQuit(false);
				break;
			case MSG_DELETE_FROM_LIST:
				// A deletion is not reported back, because the adapter already removed the row.
				deleteFromShoppingList((ShoppingListChild) msg.obj);
				tryQuit(false);
				break;
			default:
				break;
			}
		}

		private boolean toggleBuyFlag(ShoppingListChild item) {
			// The flag is saved first so the catch block can put it back.
			final boolean wasBought = item.isBought();
			try {
				ItemType itemType = item.getShoppingListItemType();
				ShoppingListChildDao<?> dao = ShoppingListDaoFactory.getDao(itemType);

				dao.toggleBuyFlag(item);
				return true;
			} catch (SQLException e) {
				LogWrapper.e(LOG_TAG, "Unable to toggle IS_BOUGHT flag", e);
				// The dao flips the item before it writes, so the stored state is put back.
				item.setIsBought(wasBought);
				return false;
			}
		}

		private void deleteFromShoppingList(ShoppingListChild item) {
			try {
				ItemType itemType = item.getShoppingListItemType();
				ShoppingListChildDao<?> dao = ShoppingListDaoFactory.getDao(itemType);

				dao.removeFromShoppingList(item);
			} catch (SQLException e) {
				LogWrapper.e(LOG_TAG, "Unable to delete item from shopping list", e);
			}
		}

		public WorkerHandler(Looper looper) {
			// Registers both message codes this handler understands with the base class.
			super(looper, MSG_TOGGLE_BOUGHT, MSG_DELETE_FROM_LIST);
		}

	}

	/**
	 * One adapter per section. Login state is read once at construction, so a change shows up only
	 * when a reload rebuilds the sections.
	 */
	private static class ShoppingListAdapter extends SectionAdapter<ShoppingListChild> {
		private final Context mContext;
		private final LayoutInflater mInflater;
		private final RequestDetailsListener mRequestDetailsListener;
		private final RemoveItemListener mRemoveItemListener;
		private final boolean mIsAuthenticated;


		public ShoppingListAdapter(List<ShoppingListChild> content, RequestDetailsListener requestDetailsListener,
				RemoveItemListener removeItemListener) {
			super(content);

			mRequestDetailsListener = requestDetailsListener;
			mRemoveItemListener = removeItemListener;
			mContext = CoopApplication.getContext();
			mInflater = LayoutInflater.from(mContext);
			mIsAuthenticated = CoopAuthUtils.isAuthenticated();
		}

		@Override
		public long getItemId(int position) {
			ShoppingListChild data = getItem(position);
			return data.getId();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ShoppingListItemHolder holder;

			// Row views are reused; the holder stored in the tag saves repeated findViewById
			// calls.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_shopping_list, parent, false);
				holder = new ShoppingListItemHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ShoppingListItemHolder) convertView.getTag();
			}

			final ShoppingListChild data = getItem(position);

			holder.mCount.setText(mContext.getString(R.string.sl_item_count, data.getNeedToBuy()));

			String price = Price.formatPrice(data.getShoppingListPrice());

			holder.mPrice.setText(price);
			holder.mTitle.setText(data.getTitleClient());

			boolean isBought = data.isBought();

			// Bought rows get the bought text colour, the crossed line and a remove button.
			if (isBought) {
				updateTextColor(R.color.shopping_list_bought_item_text, holder);
				holder.mCrossedLine.setVisibility(View.VISIBLE);
				holder.mRemove.setVisibility(View.VISIBLE);
				// On "remove" view listener.
				holder.mRemove.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mRemoveItemListener != null) {
							// The fragment is told first, while the count still includes this row,
							// then the row is dropped from this section.
							mRemoveItemListener.onRemoved(position, data);
						}
						ShoppingListAdapter.this.remove(data);
						ShoppingListAdapter.this.notifyDataSetChanged();
					}
				});
			} else {
				updateTextColor(R.color.shopping_list_item_text, holder);
				holder.mRemove.setVisibility(View.INVISIBLE);

				holder.mCrossedLine.setVisibility(View.GONE);
			}

			ItemType itemType = data.getShoppingListItemType();

			if (itemType == ItemType.OFFER) {
				// Rows of the OFFER type are handled as Product here, to read quantity, sale flags
				// and images.
				Product product = (Product) data;

				holder.mTitle.setSingleLine(true);

				holder.mQuantity.setText(product.getQuantityExpression());
				holder.mQuantityDesc.setText(product.getQuantityDescription());

				// Logged-in users see member offers and other users see user offers; e.g. logged
				// in with isMember() true and isUser() false gives on sale.
				boolean isOnSale = (mIsAuthenticated && product.isMember()) || (!mIsAuthenticated && product.isUser());

				final View progress = holder.mProgress;
				// The spinner is hidden first and shown again only when the image is still
				// loading.
				progress.setVisibility(View.GONE);

				ProductImage image = product.getProductImage(ImageSize.SMALL);

				// The icon is fetched only for on-sale, unbought rows that have a small image;
				// otherwise it is cleared so a reused view shows no old picture.
				if (isOnSale && !isBought && image != null) {
					String iconUrl = image.getUrl();

					holder.mIcon.setVisibility(View.VISIBLE);

					// The image loader is looked up from the application context as a named system
					// service.
					ImageLoader loader = (ImageLoader) mContext.getSystemService("com.google.android.imageloader");
					BindResult result = loader.bind(holder.mIcon, iconUrl, new OfferIconLoader(progress));

					// While the image loads, the spinner shows; OfferIconLoader hides it when
					// loading ends.
					if (result == BindResult.LOADING) {
						progress.setVisibility(View.VISIBLE);
					}

					if (result == BindResult.ERROR) {
						holder.mIcon.setVisibility(View.GONE);
					}
				} else {
					holder.mIcon.setImageDrawable(null);
					holder.mIcon.setVisibility(View.GONE);
				}

				// INVISIBLE keeps the layout space, so rows with and without these views stay
				// aligned.
				holder.mOnSale.setVisibility(!isBought && isOnSale ? View.VISIBLE : View.INVISIBLE);
				holder.mPrice.setVisibility(isOnSale ? View.VISIBLE : View.INVISIBLE);
				holder.mQuantity.setVisibility(isOnSale ? View.VISIBLE : View.INVISIBLE);
				holder.mQuantityDesc.setVisibility(isOnSale ? View.VISIBLE : View.INVISIBLE);

				// Only on-sale, unbought offers get a working details arrow.
				if (!isBought && isOnSale) {
					holder.mArrow.setVisibility(View.VISIBLE);
					holder.mArrow.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mRequestDetailsListener != null) {
								mRequestDetailsListener.onDetailsRequested(position, data);
							}
						}
					});
				} else {
					holder.mArrow.setVisibility(View.INVISIBLE);
				}
			} else {
				// Every offer-only view is reset here, because this view may be a reused offer
				// row.
				holder.mTitle.setSingleLine(false);
				holder.mQuantity.setText(null);
				holder.mQuantityDesc.setText(null);
				holder.mProgress.setVisibility(View.GONE);
				holder.mIcon.setImageDrawable(null);
				holder.mIcon.setVisibility(View.GONE);
				holder.mOnSale.setVisibility(View.INVISIBLE);
				holder.mArrow.setVisibility(View.INVISIBLE);
				holder.mPrice.setVisibility(View.VISIBLE);
				holder.mQuantity.setVisibility(View.VISIBLE);
				holder.mQuantityDesc.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		/**
		 * Count and price views differ: count keeps its own colour, while price follows the row
		 * state.
		 */
		private void updateTextColor(int colorId, ShoppingListItemHolder holder) {
			int color = mContext.getResources().getColor(colorId);

			holder.mTitle.setTextColor(color);
			holder.mQuantity.setTextColor(color);
			holder.mQuantityDesc.setTextColor(color);
			holder.mPrice.setTextColor(color);
		}

	}

	private static class ShoppingListItemHolder {
		TextView mTitle;
		TextView mQuantityDesc;
		TextView mQuantity;
		TextView mCount;
		TextView mPrice;
		ImageView mOnSale;
		ImageView mIcon;
		View mProgress;
		ImageView mArrow;
		View mRemove;
		View mCrossedLine;

		private ShoppingListItemHolder(View view) {
			// With a null view, every field stays null.
			if (view != null) {
				mProgress = view.findViewById(R.id.progress_image);
				mTitle = (TextView) view.findViewById(R.id.title);
				mQuantity = (TextView) view.findViewById(R.id.quantity);
				mQuantityDesc = (TextView) view.findViewById(R.id.quantity_desc);
				mCount = (TextView) view.findViewById(R.id.count);
				mPrice = (TextView) view.findViewById(R.id.price);
				mOnSale = (ImageView) view.findViewById(R.id.is_on_sale);
				mIcon = (ImageView) view.findViewById(R.id.icon);
				mArrow = (ImageView) view.findViewById(R.id.arrow_right);
				mRemove = view.findViewById(R.id.button_remove);
				mCrossedLine = view.findViewById(R.id.is_bought);

				// Only the text views listed here get the main font.
				mTitle.setTypeface(FontManager.MAIN.getTypeface());
				mQuantity.setTypeface(FontManager.MAIN.getTypeface());
				mQuantityDesc.setTypeface(FontManager.MAIN.getTypeface());
				mCount.setTypeface(FontManager.MAIN.getTypeface());
			}
		}
	}

	/**
	 * Holds its own row's spinner, so each bind hides the right one.
	 */
	private static class OfferIconLoader implements Callback {

		final View mProgress;

		public OfferIconLoader(View progressView) {
			mProgress = progressView;
		}

		@Override
		public void onImageLoaded(ImageView view, String url) {
			mProgress.setVisibility(View.GONE);
		}

		@Override
		public void onImageError(ImageView view, String url, Throwable error) {
			mProgress.setVisibility(View.GONE);
			// On a failed load the icon view is hidden as well as the spinner.
			view.setVisibility(View.GONE);
		}

	}

	private static interface RemoveItemListener {
		void onRemoved(int position, ShoppingListChild data);
	}

	private static interface RequestDetailsListener {
		void onDetailsRequested(int position, ShoppingListChild data);
	}

	/**
	 * An inner class, not static, because it writes the fragment's fields and calls its methods.
	 */
	private class CountFavoritesLoaderCallback implements LoaderCallbacks<Long> {

		@Override
		public Loader<Long> onCreateLoader(int id, Bundle args) {
			Context context = getActivity().getApplicationContext();

			return new CountFavoritesDbLoader(context);
		}

		@SuppressLint("NewApi")
		@Override
		public void onLoadFinished(Loader<Long> loader, Long favoriteCounter) {
			// A null or zero count counts as no favorites; e.g. 3 enables the favorites menu item.
			mHasFavorites = favoriteCounter != null && favoriteCounter > 0;

			getSherlockActivity().invalidateOptionsMenu();

			// Reached after both loads, so the list is shown with its content and a correct menu.
			setListShown(true);
		}

		@Override
		public void onLoaderReset(Loader<Long> loader) {
			// Once the count is gone, the favorites item is treated as having nothing until the
			// next load.
			mHasFavorites = false;
		}

	}
}
