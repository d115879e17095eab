/*
 * Shows the shopping list in an editable, multi-select form and saves each change on a background
 * thread. A loader delivers items grouped by ItemType, and each non-empty group becomes a section
 * adapter inside one StickySectionedAdapter. Row buttons and action-mode menu items change items
 * in memory, then send a Message to WorkerHandler, which writes to the database on its own
 * HandlerThread and then calls tryQuit(false). Each write request also touches the
 * DirtyStateManager under FRAGMENT_TAG. List positions are offset by mHeadersCount, so list
 * positions and adapter positions differ by the number of header views.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.ActionMode.Callback;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.adapters.StickySectionedAdapter;
import dk.tallazo.coop.generic.adapters.StickySectionedAdapter.SectionAdapter;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.DirtyStateManager;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.core.async.BaseWorkerHandler;
import dk.tallazo.coop.generic.core.async.BaseWorkerHandler.WorkerHandlerRequest;
import dk.tallazo.coop.generic.core.oauth.CoopAuthUtils;
import dk.tallazo.coop.generic.data.Product;
import dk.tallazo.coop.generic.data.ShoppingListItem;
import dk.tallazo.coop.generic.data.loader.ShoppingListDataLoader;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.db.ShoppingListChild;
import dk.tallazo.coop.generic.db.ShoppingListChild.ItemType;
import dk.tallazo.coop.generic.db.ShoppingListChildDao;
import dk.tallazo.coop.generic.db.ShoppingListDaoFactory;
import dk.tallazo.coop.generic.db.dao.ProductDao;
import dk.tallazo.coop.generic.db.dao.ShoppingListItemDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Edit mode for shopping list.
 */
public class ShoppingListEditFragment
		extends StickyListHeadersFragment
		implements LoaderCallbacks<Map<ItemType, List<ShoppingListChild>>> {
	/**
	 * Caches the row's child views so a recycled row is not searched again with findViewById.
	 */
	private static class ShoppingListViewHolder {

		CheckBox mAddToFavorite;
		View mCrossedLine;
		Button mDecrement;
		Button mIncrement;
		TextView mCount;
		TextView mQuantity;
		TextView mQuantityDesc;
		TextView mTitle;

	}

	/**
	 * Binds one section's items to rows and sends every count or favorite change to the worker
	 * handler given at construction.
	 */
	private static class ShoppingListAdapter extends SectionAdapter<ShoppingListChild> {

		/**
		 * Lowest count the decrement button allows, so a count of 1 disables it.
		 */
		private static final int MIN_NEED_TO_BUY = 1;

		private final Context mContext;

		private final LayoutInflater mInflater;

		private final Handler mWorkerHandler;

		private final DirtyStateManager mDirtyStateManager;

		/**
		 * Read once at construction, so it chooses which price flag makes an offer count as on
		 * sale for the whole life of this adapter.
		 */
		private final boolean mIsAuthenticated;

		public ShoppingListAdapter(List<ShoppingListChild> items, Handler wokerHandler, Context context) {
			super(items);
			// Keeps the application context instead of the one passed in; it is used only for
			// inflating, strings and colors.
			mContext = context.getApplicationContext();
			mInflater = LayoutInflater.from(mContext);
			mWorkerHandler = wokerHandler;
			mDirtyStateManager = CoopApplication.getInstance().getDirtyStateManager();
			mIsAuthenticated = CoopAuthUtils.isAuthenticated();
		}

		@Override
		public long getItemId(int position) {
			// The row id is the item's own id, not its position.
			return getItem(position).getId();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ShoppingListViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_shopping_list_edit, parent, false);
				holder = initConvertView(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ShoppingListViewHolder) convertView.getTag();
			}

			// Obtain current data.
			final ShoppingListChild data = getItem(position);
			holder.mTitle.setText(data.getTitleClient());
			updateCount(data.getNeedToBuy(), holder);
			holder.mAddToFavorite.setChecked(data.isFavorite());

			if (data.isBought()) {
				updateTextColor(R.color.shopping_list_bought_item_text, holder);

				holder.mCrossedLine.setVisibility(View.VISIBLE);

				holder.mIncrement.setVisibility(View.INVISIBLE);
				holder.mDecrement.setVisibility(View.INVISIBLE);
			} else {
				updateTextColor(R.color.shopping_list_item_text, holder);

				holder.mCrossedLine.setVisibility(View.GONE);

				holder.mIncrement.setVisibility(View.VISIBLE);
				holder.mDecrement.setVisibility(View.VISIBLE);
			}

			// Listeners are set again on every bind because rows are recycled, and each one must
			// close over the item now bound to this row.
			holder.mAddToFavorite.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The message carries the live item object, so the worker reads its favorite
					// state when the message runs, not when the box was tapped.
					Message msg = mWorkerHandler.obtainMessage(MSG_TOGGLE_FAVORITE, data);
					msg.sendToTarget();

					markAsDirty();
				}

			});

			// Sets the enabled state on every bind, since a recycled row may still hold the state
			// left by another item.
			holder.mDecrement.setEnabled(data.getNeedToBuy() > MIN_NEED_TO_BUY);
			// Captures the row's holder for the click listeners below, because the holder variable
			// is not final.
			final ShoppingListViewHolder rowHolder = holder;
			holder.mDecrement.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Changes the item in memory first, so the row updates at once and the worker
					// writes the new value.
					data.setNeedToBuy(data.getNeedToBuy() - 1);

					final int currentCount = data.getNeedToBuy();

					// Stepping from 2 to 1 disables the button, so the count cannot go below 1
					// through the UI.
					if (currentCount == MIN_NEED_TO_BUY) {
						rowHolder.mDecrement.setEnabled(false);
					}

					updateCount(currentCount, rowHolder);
					Message msg = mWorkerHandler.obtainMessage(MSG_UPDATE_NEED_TO_BUY, data);
					msg.sendToTarget();

					markAsDirty();
				}

			});

			holder.mIncrement.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					final int previousCount = data.getNeedToBuy();

					data.setNeedToBuy(previousCount + 1);

					// Only the step from 1 to 2 needs to turn decrement back on; higher steps
					// leave it enabled.
					if (previousCount == MIN_NEED_TO_BUY) {
						rowHolder.mDecrement.setEnabled(true);
					}

					updateCount(data.getNeedToBuy(), rowHolder);
					Message msg = mWorkerHandler.obtainMessage(MSG_UPDATE_NEED_TO_BUY, data);
					msg.sendToTarget();

					markAsDirty();
				}

			});

			// Only offer rows are cast to Product; other item types get no quantity text.
			if (data.getShoppingListItemType() == ItemType.OFFER) {
				final Product product = (Product) data;

				holder.mTitle.setSingleLine(true);

				// Authenticated users see member offers and anonymous users see user offers. For
				// example, a signed-in user viewing a product with isMember() false gets empty
				// quantity fields.
				final boolean isOnSale = (mIsAuthenticated && product.isMember()) ||
						(!mIsAuthenticated && product.isUser());

				holder.mQuantity.setText(isOnSale ? product.getQuantityExpression() : null);
				holder.mQuantityDesc.setText(isOnSale ? product.getQuantityDescription() : null);
			} else {
				holder.mTitle.setSingleLine(false);

				holder.mQuantity.setText(null);
				holder.mQuantityDesc.setText(null);
			}

			return convertView;
		}

		/**
		 * Runs once for each newly inflated row, so the lookups and typefaces set here are not
		 * redone on recycling.
		 */
		private ShoppingListViewHolder initConvertView(View convertView) {
			ShoppingListViewHolder holder = new ShoppingListViewHolder();
			holder.mAddToFavorite = (CheckBox) convertView.findViewById(R.id.add_to_favorites);
			holder.mTitle = (TextView) convertView.findViewById(R.id.title);
			holder.mQuantity = (TextView) convertView.findViewById(R.id.quantity);
			holder.mQuantityDesc = (TextView) convertView.findViewById(R.id.quantity_desc);
			holder.mCount = (TextView) convertView.findViewById(R.id.count);
			holder.mIncrement = (Button) convertView.findViewById(R.id.increment);
			holder.mDecrement = (Button) convertView.findViewById(R.id.decrement);
			holder.mCrossedLine = convertView.findViewById(R.id.is_bought);

			// Set fonts.
			holder.mTitle.setTypeface(FontManager.MAIN.getTypeface());
			holder.mQuantity.setTypeface(FontManager.MAIN.getTypeface());
			holder.mQuantityDesc.setTypeface(FontManager.MAIN.getTypeface());
			holder.mCount.setTypeface(FontManager.MAIN.getTypeface());

			return holder;
		}

		private void updateCount(int value, ShoppingListViewHolder holder) {
			holder.mCount.setText(mContext.getString(R.string.sl_item_count, value));
		}

		private void markAsDirty() {
			// Marks the shopping list changed, with this fragment's tag as the source, on every
			// count or favorite tap.
			mDirtyStateManager.touch(DirtyStateManager.EVENT_SHOPPING_LIST, FRAGMENT_TAG);
		}

		private void updateTextColor(int colorId, ShoppingListViewHolder holder) {
			final int color = mContext.getResources().getColor(colorId);
			holder.mTitle.setTextColor(color);
			holder.mQuantity.setTextColor(color);
			holder.mQuantityDesc.setTextColor(color);
		}

	}

	/**
	 * Runs all database writes for this fragment on the worker thread's looper, outside the UI
	 * thread.
	 */
	private static class WorkerHandler extends BaseWorkerHandler {

		public WorkerHandler(Looper looper) {
			// Passes BaseWorkerHandler the same five message codes that handleMessage switches on.
			// A new code needs to be added in both places.
			super(looper, MSG_TOGGLE_FAVORITE, MSG_UPDATE_NEED_TO_BUY,
					MSG_ADD_TO_FAVORITE_BATCH, MSG_REMOVE_FROM_FAVORITE_BATCH, MSG_DELETE_ITEMS);
		}

		@Override
		public void handleMessage(Message msg) {
			// Every handled message ends with tryQuit(false), while onDestroy calls tryQuit(true).
			switch (msg.what) {
				case MSG_UPDATE_NEED_TO_BUY:
					updateNeedToBuy((ShoppingListChild) msg.obj);
					tryQuit(false);
					break;

				case MSG_TOGGLE_FAVORITE:
					toggleFavorite((ShoppingListChild) msg.obj);
					tryQuit(false);
					break;

				case MSG_ADD_TO_FAVORITE_BATCH: {
					final WorkerHandlerRequest<List<ShoppingListChild>> request =
							(WorkerHandlerRequest<List<ShoppingListChild>>) msg.obj;
					addToFavorites(request.getData());
					// Runs only after every item in the batch has been processed, so the finish
					// callback follows the writes.
					request.postFinish();
					tryQuit(false);
					break;
				}

				case MSG_REMOVE_FROM_FAVORITE_BATCH: {
					final WorkerHandlerRequest<List<ShoppingListChild>> request =
							(WorkerHandlerRequest<List<ShoppingListChild>>) msg.obj;
					removeFromFavorites(request.getData());
					request.postFinish();
					tryQuit(false);
					break;
				}

				case MSG_DELETE_ITEMS:
					removeFromShoppingList((List<ShoppingListChild>) msg.obj);
					tryQuit(false);
					break;
			}
		}

		/**
		 * Picks the DAO from the item's type. A failed update is only logged, and the in-memory
		 * count keeps the new value.
		 */
		private void updateNeedToBuy(ShoppingListChild shoppingListItem) {
			try {
				final ItemType itemType = shoppingListItem.getShoppingListItemType();
				final ShoppingListChildDao<?> dao = ShoppingListDaoFactory.getDao(itemType);

				dao.updateNeedToBuy(shoppingListItem);
			} catch (SQLException e) {
				LogWrapper.e(LOG_TAG, "Unable to update shopping list item counter.", e);
			}
		}

		private void toggleFavorite(ShoppingListChild shoppingListItem) {
			try {
				final ItemType itemType = shoppingListItem.getShoppingListItemType();
				final ShoppingListChildDao<?> dao = ShoppingListDaoFactory.getDao(itemType);

				// Chooses remove or add from the item's favorite flag at the moment the worker
				// runs.
				if (shoppingListItem.isFavorite()) {
					dao.removeFromFavorites(shoppingListItem);
				} else {
					dao.addToFavorites(shoppingListItem);
				}
			} catch (SQLException e) {
				LogWrapper.e(LOG_TAG, "Unable to add or remove to/from favorite list.", e);
			}
		}

		/**
		 * Skips items that are already favorites. An error on one item is logged and the loop goes
		 * on, but failing to get either DAO aborts the whole batch.
		 */
		private void addToFavorites(List<ShoppingListChild> items) {
			final DatabaseHelper dbHelper = CoopApplication.getInstance().getDatabaseHelper();
			try {
				final ProductDao productDao = dbHelper.getDao(Product.class);
				final ShoppingListItemDao shoppingListItemDao = dbHelper.getDao(ShoppingListItem.class);
				for (ShoppingListChild child : items) {
					if (!child.isFavorite()) {
						ItemType itemType = child.getShoppingListItemType();

						try {
							// Offers go through the product DAO; every other type goes through the
							// shopping list item DAO.
							if (ItemType.OFFER == itemType) {
								productDao.addToFavorites(child);
							} else {
								shoppingListItemDao.addToFavorites(child);
							}
						} catch (SQLException e) {
							LogWrapper.e(LOG_TAG, "Unable to add shopping list item to favorites.", e);
						}
					}
				}
			} catch (SQLException e) {
				LogWrapper.e(LOG_TAG, "Unable to obtain DAO to add shopping list items to favorites.", e);
			}
		}

		/**
		 * Mirrors addToFavorites, acting only on items that are currently favorites.
		 */
		private void removeFromFavorites(List<ShoppingListChild> items) {
			final DatabaseHelper dbHelper = CoopApplication.getInstance().getDatabaseHelper();
			try {
				final ProductDao productDao = dbHelper.getDao(Product.class);
				final ShoppingListItemDao shoppingListItemDao = dbHelper.getDao(ShoppingListItem.class);

				for (ShoppingListChild child : items) {
					if (child.isFavorite()) {
						ItemType itemType = child.getShoppingListItemType();

						try {
							if (ItemType.OFFER == itemType) {
								productDao.removeFromFavorites(child);
							} else {
								shoppingListItemDao.removeFromFavorites(child);
							}
						} catch (SQLException e) {
							LogWrapper.e(LOG_TAG, "Unable to remove shopping list item from favorites.", e);
						}
					}
				}
			} catch (SQLException e) {
				LogWrapper.e(LOG_TAG, "Unable to obtain DAO to remove shopping list items from favorites.", e);
			}
		}

		/**
		 * Removes every item in the list, with no state check. An empty list does nothing, and
		 * errors on single items are logged without stopping the loop.
		 */
		private void removeFromShoppingList(List<ShoppingListChild> items) {
			final DatabaseHelper dbHelper = CoopApplication.getInstance().getDatabaseHelper();
			try {
				final ProductDao productDao = dbHelper.getDao(Product.class);
				final ShoppingListItemDao shoppingListItemDao = dbHelper.getDao(ShoppingListItem.class);

				for (ShoppingListChild item : items) {
					ItemType itemType = item.getShoppingListItemType();

					try {
						if (ItemType.OFFER == itemType) {
							productDao.removeFromShoppingList(item);
						} else {
							shoppingListItemDao.removeFromShoppingList(item);
						}
					} catch (SQLException e) {
						LogWrapper.e(LOG_TAG, "Unable to remove item from shopping list.", e);
					}
				}
			} catch (SQLException e) {
				LogWrapper.e(LOG_TAG, "Unable to obtain DAO to remove items from shopping list.", e);
			}
		}

	}

	/**
	 * Sent to the DirtyStateManager as the source of every change made here.
	 */
	public static final String FRAGMENT_TAG = "shopping_list_edit";

	static final String LOG_TAG = ShoppingListEditFragment.class.getSimpleName();

	private static final String WORKER_THREAD_NAME = LOG_TAG + "Worker";

	/**
	 * Message codes must stay distinct, because WorkerHandler dispatches on msg.what.
	 */
	private static final int MSG_UPDATE_NEED_TO_BUY = 1;

	private static final int MSG_TOGGLE_FAVORITE = 2;

	private static final int MSG_ADD_TO_FAVORITE_BATCH = 3;

	private static final int MSG_REMOVE_FROM_FAVORITE_BATCH = 4;

	private static final int MSG_DELETE_ITEMS = 5;

	/**
	 * Loader id used with initLoader in onActivityCreated.
	 */
	private static final int SHOPPING_LIST_LOADER = 10;

	private WorkerHandler mWorkerHandler;

	private HandlerThread mWorkerThread;

	private StickySectionedAdapter<ShoppingListChild> mContentAdapter;

	private ListView mListView;

	private ActionMode mEditMode;

	private EditModeCallback mEditModeCallback;

	/**
	 * Number of checked rows, kept by hand in onListItemClick, selectAll and clearSelection and
	 * used for the action mode title.
	 */
	private int mCheckedCounter;

	/**
	 * Header views before the first item. List position = mHeadersCount + adapter position.
	 */
	private int mHeadersCount;

	private DirtyStateManager mDirtyStateManager;

	private Handler mUiHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The worker thread is started here, before any view exists, so the section adapters built
		// in onLoadFinished always get a non-null handler.
		mDirtyStateManager = CoopApplication.getInstance().getDirtyStateManager();
		mEditModeCallback = new EditModeCallback();

		mUiHandler = new Handler(Looper.getMainLooper());

		mWorkerThread = new HandlerThread(WORKER_THREAD_NAME);

		mWorkerThread.start();
		// getLooper() waits until the worker's looper is ready, so mWorkerHandler is set here,
		// on the thread that calls start().
		mWorkerHandler = new WorkerHandler(mWorkerThread.getLooper());
	}

	@Override
	public void onDestroy() {
		// Lets the worker handler shut down with the fragment, through tryQuit(true).
		mWorkerHandler.tryQuit(true);

		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_shopping_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final Context context = getActivity().getApplicationContext();
		mListView = getListView();
		// Multiple choice mode makes the ListView keep each row's checked state, which the
		// selection methods below read.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// The header must be added before setListAdapter, and mHeadersCount is set inside this
		// call.
		initListHeader(context);

		mContentAdapter = new StickySectionedAdapter<ShoppingListChild>(context);
		setListAdapter(mContentAdapter);

		// The list stays hidden until onLoadFinished delivers data.
		setListShown(false);
		getLoaderManager().initLoader(SHOPPING_LIST_LOADER, null, this);
	}

	@Override
	public void onDestroyView() {
		// Drops the view reference, since the view hierarchy is gone after this point.
		mListView = null;
		super.onDestroyView();
	}

	@Override
	public void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In multiple choice mode the ListView flips the row's checked state before this callback,
		// so this reads the new state.
		final boolean checked = mListView.isItemChecked(position);
		if (checked) {
			mCheckedCounter++;
		} else {
			mCheckedCounter--;
		}

		// The first checked row starts action mode, and that row's favorite flag decides which
		// favorite action is offered. For example, tapping a non-favorite row sets mNeedFavorite
		// to true, so "add to favorites" is shown.
		if (mEditMode == null) {
			// Converts the list position to an adapter position by removing the header offset.
			final ShoppingListChild child = mContentAdapter.getItem(position - mHeadersCount);

			mEditModeCallback.mNeedFavorite = !child.isFavorite();
			mEditMode = getSherlockActivity().startActionMode(mEditModeCallback);

			final Resources resources = getResources();
			mEditMode.setTitle(resources.getQuantityString(R.plurals.selected_items, mCheckedCounter, mCheckedCounter));
		} else if (!checked && mCheckedCounter == 0) {
			mEditMode.finish();
		} else {
			final Resources resources = getResources();
			mEditMode.setTitle(resources.getQuantityString(R.plurals.selected_items, mCheckedCounter, mCheckedCounter));
		}
	}

	@Override
	public Loader<Map<ItemType, List<ShoppingListChild>>> onCreateLoader(int id, Bundle args) {
		return new ShoppingListDataLoader(getActivity().getApplicationContext());
	}

	@Override
	public void onLoadFinished(Loader<Map<ItemType, List<ShoppingListChild>>> loader,
							   Map<ItemType, List<ShoppingListChild>> shoppingList) {
		// Sections are added in this fixed order: custom, offers, ingredients, catalogue.
		addShoppingListSection(getString(R.string.sl_section_custom), shoppingList.get(ItemType.CUSTOM));
		addShoppingListSection(getString(R.string.sl_section_offers), shoppingList.get(ItemType.OFFER));
		addShoppingListSection(getString(R.string.sl_section_ingredients), shoppingList.get(ItemType.INGREDIENT));
		addShoppingListSection(getString(R.string.sl_section_catalogue), shoppingList.get(ItemType.CATALOG_OFFER));

		setListShown(true);
		mContentAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Map<ItemType, List<ShoppingListChild>>> loader) {
	}

	/**
	 * A missing or empty list adds no section, so an empty type shows no header.
	 */
	private void addShoppingListSection(String sectionName, List<ShoppingListChild> items) {
		if (items != null && items.size() > 0) {
			mContentAdapter.addSection(sectionName, new ShoppingListAdapter(items, mWorkerHandler, getActivity()));
		}
	}

	private void clearSelection() {
		// Resets the counter and unchecks every item position after the header offset.
		mCheckedCounter = 0;
		for (int i = 0, totalItems = mContentAdapter.getCount(); i < totalItems; i++) {
			mListView.setItemChecked(mHeadersCount + i, false);
		}
	}

	private void selectAll() {
		final int totalItems = mContentAdapter.getCount();
		for (int i = 0; i < totalItems; i++) {
			mListView.setItemChecked(mHeadersCount + i, true);
		}
		// After select-all the counter equals the adapter's item count, for example 7 for 7 items.
		mCheckedCounter = totalItems;

		if (mEditMode == null) {
			// Starting from select-all always offers "add to favorites", whatever the items' flags
			// are.
			mEditModeCallback.mNeedFavorite = true;
			mEditMode = getSherlockActivity().startActionMode(mEditModeCallback);

			final Resources resources = getResources();
			mEditMode.setTitle(resources.getQuantityString(R.plurals.selected_items, mCheckedCounter, mCheckedCounter));
		} else {
			final Resources resources = getResources();
			mEditMode.setTitle(resources.getQuantityString(R.plurals.selected_items, mCheckedCounter, mCheckedCounter));
		}
	}

	/**
	 * Walks adapter positions from 0 and reads each row's checked state at the same position plus
	 * mHeadersCount.
	 */
	private List<ShoppingListChild> getSelectedChildren() {
		final List<ShoppingListChild> selectedChildren = new ArrayList<ShoppingListChild>();
		ShoppingListChild selectedChild;
		for (int i = 0, totalItems = mContentAdapter.getCount(); i < totalItems; i++) {
			if (mListView.isItemChecked(mHeadersCount + i)) {
				selectedChild = mContentAdapter.getItem(i);
				selectedChildren.add(selectedChild);
			}
		}

		return selectedChildren;
	}

	/**
	 * Collects the checked items and their section indices in the same order, so entry i in both
	 * lists describes the same item.
	 */
	private void removeSelectedChildren() {
		final List<ShoppingListChild> selectedChildren = new ArrayList<ShoppingListChild>();
		final List<Integer> selectedSections = new ArrayList<Integer>();
		ShoppingListChild selectedChild;

		final int totalItems = mContentAdapter.getCount();
		int i;
		for (i = 0; i < totalItems; i++) {
			if (mListView.isItemChecked(mHeadersCount + i)) {
				selectedChild = mContentAdapter.getItem(i);
				selectedChildren.add(selectedChild);
				selectedSections.add(mContentAdapter.getSectionIndex(i));
			}
		}

		// Sends the database delete before the rows are removed from the adapter. An empty
		// selection still sends an empty list and marks the list dirty.
		Message msg = mWorkerHandler.obtainMessage(MSG_DELETE_ITEMS, selectedChildren);
		msg.sendToTarget();

		markAsDirty();

		final int selectedItems = selectedChildren.size();
		if (selectedItems > 0) {
			// Turns off automatic refresh so that many removals cause one notifyDataSetChanged
			// instead of one per item.
			mContentAdapter.setNotifyOnChange(false);
			for (i = 0; i < selectedItems; i++) {
				final int sectionPosition = selectedSections.get(i);
				final ShoppingListChild item = selectedChildren.get(i);
				mContentAdapter.remove(sectionPosition, item);
			}
			mContentAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sends the selected items as a batch request. Its onFinished refreshes the list once the
	 * worker reports the batch as done.
	 */
	private void changeFavoriteAtSelectedChildren(boolean needFavorite) {
		final List<ShoppingListChild> selectedChildren = getSelectedChildren();

		// The request holds mUiHandler, so onFinished is meant to touch the adapter from the main
		// thread.
		final WorkerHandlerRequest<List<ShoppingListChild>> request =
				new WorkerHandlerRequest<List<ShoppingListChild>>(selectedChildren, mUiHandler) {

					@Override
					public void onFinished() {
						mContentAdapter.notifyDataSetChanged();
					}

				};

		final Message msg = mWorkerHandler.obtainMessage(needFavorite ?
				MSG_ADD_TO_FAVORITE_BATCH : MSG_REMOVE_FROM_FAVORITE_BATCH, request);
		msg.sendToTarget();

		markAsDirty();
	}

	private void markAsDirty() {
		mDirtyStateManager.touch(DirtyStateManager.EVENT_SHOPPING_LIST, FRAGMENT_TAG);
	}

	/**
	 * Inflates the "select all" header with mListView as parent for layout, then records the
	 * header count.
	 */
	private void initListHeader(Context context) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View headerView = inflater.inflate(R.layout.view_shopping_list_edit_header, mListView, false);

		final Button selectAll = (Button) headerView.findViewById(R.id.select_all);

		selectAll.setTypeface(FontManager.MAIN_BOLD.getTypeface());
		selectAll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectAll();
			}

		});

		mListView.addHeaderView(headerView);
		// Read from the ListView after adding, so it stays correct if other headers were added
		// before.
		mHeadersCount = mListView.getHeaderViewsCount();
	}

	/**
	 * Handles the action mode shown while rows are selected; mNeedFavorite decides which favorite
	 * menu item is visible.
	 */
	private class EditModeCallback implements Callback {

		boolean mNeedFavorite;

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			final MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.shopping_list_edit, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			MenuItem addToFavs = menu.findItem(R.id.menu_add_to_favorites);
			MenuItem removeFromFavs = menu.findItem(R.id.menu_remove_from_favorites);

			// Exactly one of the two favorite items is visible, and invalidate() calls this again
			// after each toggle.
			addToFavs.setVisible(mNeedFavorite);
			removeFromFavs.setVisible(!mNeedFavorite);

			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled = true;
			final int itemId = item.getItemId();

			if (R.id.menu_delete_item == itemId) {
				removeSelectedChildren();
				// Finishing the mode runs onDestroyActionMode, which clears the selection and sets
				// mEditMode to null.
				mode.finish();
			} else if (R.id.menu_add_to_favorites == itemId) {
				// Called while mNeedFavorite is true, so this sends the add batch. The flag then
				// flips, and invalidate() swaps the menu to "remove from favorites".
				changeFavoriteAtSelectedChildren(mNeedFavorite);
				mNeedFavorite = false;

				mode.invalidate();
			} else if (R.id.menu_remove_from_favorites == itemId) {
				// Called while mNeedFavorite is false, so this sends the remove batch before the
				// flag flips back to true.
				changeFavoriteAtSelectedChildren(mNeedFavorite);
				mNeedFavorite = true;

				mode.invalidate();
			} else {
				handled = false;
			}

			return handled;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing mEditMode lets the next checked row start a new action mode.
			mEditMode = null;
			clearSelection();
		}

	}

}
