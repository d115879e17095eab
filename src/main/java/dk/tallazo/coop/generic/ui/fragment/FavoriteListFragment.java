/*
 * Shows the user's favorites as a sticky sectioned list and lets each row be added to or removed
 * from the shopping list. A FavoriteListDataLoader delivers the favorites grouped by ItemType.
 * onLoadFinished rebuilds one section for each non-empty group and records the offer ids used to
 * open ProductDetailsActivity. A checkbox tap posts the row's item to a WorkerHandler on a private
 * HandlerThread, which writes the change through the DAO for the item's type, and the tap also
 * touches the DirtyStateManager. When this fragment is marked dirty, onDirty restarts the loader
 * so the list is rebuilt.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.activities.FavoriteListEditActivity;
import dk.tallazo.coop.generic.activities.ProductDetailsActivity;
import dk.tallazo.coop.generic.adapters.StickySectionedAdapter;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.DirtyStateManager;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.core.async.BaseWorkerHandler;
import dk.tallazo.coop.generic.core.oauth.CoopAuthUtils;
import dk.tallazo.coop.generic.data.Price;
import dk.tallazo.coop.generic.data.Product;
import dk.tallazo.coop.generic.data.loader.FavoriteListDataLoader;
import dk.tallazo.coop.generic.db.ShoppingListChild;
import dk.tallazo.coop.generic.db.ShoppingListChild.ItemType;
import dk.tallazo.coop.generic.db.ShoppingListChildDao;
import dk.tallazo.coop.generic.db.ShoppingListDaoFactory;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class FavoriteListFragment extends DirtyStickyListFragment
		implements LoaderManager.LoaderCallbacks<Map<ItemType, List<ShoppingListChild>>> {

	static final String LOG_TAG = FavoriteListFragment.class.getSimpleName();
	private static final String WORKER_THREAD_NAME = FavoriteListFragment.class.getSimpleName() + "Worker";
	public static final String FRAGMENT_TAG = "favorite_list";

	/**
	 * Message code used by the adapter when posting a toggle and by WorkerHandler to recognise it;
	 * it is also passed to BaseWorkerHandler's constructor.
	 */
	private static final int MSG_TOGGLE_SL = 1;
	/**
	 * initLoader and restartLoader must use the same id so that a restart replaces the existing
	 * load.
	 */
	private static final int FAVORITE_LIST_LOADER = 10;

	private HandlerThread mWorkerThread;
	private WorkerHandler mWorkerHandler;
	
	private StickySectionedAdapter<ShoppingListChild> mFavoritesAdapter;
	/**
	 * Ids of the offer-section items in section order, rebuilt on each load and handed to
	 * ProductDetailsActivity; null until the first load completes.
	 */
	private long[] mOfferIds;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fire off worker thread
		mWorkerThread = new HandlerThread(WORKER_THREAD_NAME);
		mWorkerThread.start();
		// The handler is bound to the worker's looper, so handleMessage and its database writes
		// run off the UI thread.
		mWorkerHandler = new WorkerHandler(mWorkerThread.getLooper());
	}

	@Override
	public void onDestroy() {
		// Tell worker to quit
		mWorkerHandler.tryQuit(true);
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without this, onCreateOptionsMenu is not called and the edit item never appears.
		setHasOptionsMenu(true);

		Context context = getActivity().getApplicationContext();

		// One top-level adapter holds a section adapter for each item type; sections are added in
		// onLoadFinished.
		mFavoritesAdapter = new StickySectionedAdapter<ShoppingListChild>(context);
		setListAdapter(mFavoritesAdapter);

		setEmptyText(getString(R.string.favorite_is_empty));
		// Keeps the list hidden until onLoadFinished calls setListShown(true).
		setListShown(false);
		
		// initLoader reuses an existing loader with this id, for instance after a configuration
		// change, and redelivers its last result; onDirty uses restartLoader instead to force a
		// new load.
		getLoaderManager().initLoader(FAVORITE_LIST_LOADER, null, this);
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
		// restartLoader discards the current load and starts a new one, so onLoadFinished rebuilds
		// every section from fresh data.
		getLoaderManager().restartLoader(FAVORITE_LIST_LOADER, null, this);
	}

	@Override
	public void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the offer section can have enabled rows (see FavoritesAdapter.isEnabled), so a
		// click here is on an offer; the guard covers the time before the first load and the case
		// of no offers.
		if (mOfferIds != null && mOfferIds.length > 0) {
			// The section-relative position indexes mOfferIds because onLoadFinished stored the
			// ids in the offer section's own order; with offers A, B, C, a click on B gives 1 and
			// the details screen starts at B's id.
			int offerPosition = mFavoritesAdapter.getPositionInSection(position);
			
			Context context = getActivity().getApplicationContext();
			Intent intent = new Intent(context, ProductDetailsActivity.class);
			intent.putExtra("current_product_position", offerPosition);
			intent.putExtra("product_ids", mOfferIds);
			
			startActivity(intent);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.favorite_list, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		if (item.getItemId() == R.id.menu_edit_item) {
			Context context = getActivity().getApplicationContext();
			Intent intent = new Intent(context, FavoriteListEditActivity.class);
			startActivity(intent);

			handled = true;

		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public Loader<Map<ItemType, List<ShoppingListChild>>> onCreateLoader(int id, Bundle args) {
		return new FavoriteListDataLoader(getActivity().getApplicationContext());
	}

	@Override
	public void onLoadFinished(Loader<Map<ItemType, List<ShoppingListChild>>> loader,
			Map<ItemType, List<ShoppingListChild>> favoritesList) {

		// Clearing first stops a reload from onDirty from appending a second copy of every
		// section.
		if (!mFavoritesAdapter.isEmpty()) {
			mFavoritesAdapter.clear();
		}

		// Add a section for custom entries.
		addFavoriteListSection(false, getString(R.string.sl_section_custom),
				favoritesList.get(ItemType.CUSTOM));

		// Add all sale offers in a separate section.
		List<ShoppingListChild> offers = favoritesList.get(ItemType.OFFER);
		// The ids are taken from the same list that fills the offer section, so mOfferIds matches
		// that section row for row; this is the only section created enabled, which is what makes
		// its rows clickable.
		mOfferIds = new long[offers.size()];
		int index = 0;
		for (ShoppingListChild offer : offers) {
			mOfferIds[index++] = offer.getId();
		}
		addFavoriteListSection(true, getString(R.string.sl_section_offers),
				offers);

		// Add ingredients in a separate section.
		addFavoriteListSection(false, getString(R.string.sl_section_ingredients),
				favoritesList.get(ItemType.INGREDIENT));

		// Add catalogue offers in a separate section.
		addFavoriteListSection(false, getString(R.string.sl_section_catalogue),
				favoritesList.get(ItemType.CATALOG_OFFER));

		// Called once after all sections are added, so the list redraws a single time.
		mFavoritesAdapter.notifyDataSetChanged();

		setListShown(true);
	}

	@Override
	public void onLoaderReset(Loader<Map<ItemType, List<ShoppingListChild>>> loader) {
	}

	private void addFavoriteListSection(boolean enaledSection, String sectionName,
			List<ShoppingListChild> offers) {

		// A null or empty group gets no section, so no header is shown for a type without
		// favorites.
		if (offers != null && offers.size() > 0) {
			mFavoritesAdapter.addSection(sectionName, new FavoritesAdapter(enaledSection,
					mWorkerHandler, offers, getActivity()));
		}
	}

	/**
	 * Section adapter for one item type; each row shows a title, a price and an
	 * add-to-shopping-list checkbox, and offer rows show their quantity, on-sale marker and arrow
	 * only when the offer applies to the current login state.
	 */
	private static class FavoritesAdapter
			extends StickySectionedAdapter.SectionAdapter<ShoppingListChild> {

		private final LayoutInflater mInflater;
		private final Handler mWorkerHandler;
		private final boolean mEnabled;
		private final boolean mIsAuthenticated;
		private final DirtyStateManager mDirtyStateManager;

		public FavoritesAdapter(boolean enabled, Handler workerHandler,
				List<ShoppingListChild> content, Context context) {
			super(content);
			mInflater = LayoutInflater.from(context);
			mWorkerHandler = workerHandler;
			mEnabled = enabled;
			// Login state is read once per adapter; because sections are rebuilt on every load, a
			// change of login state shows after the next reload.
			mIsAuthenticated = CoopAuthUtils.isAuthenticated();
			mDirtyStateManager = CoopApplication.getInstance().getDirtyStateManager();
		}

		@Override
		public long getItemId(int position) {
			return this.getItem(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final FavoriteItemViewHolder holder;
			// A new row is inflated with its views cached in a holder on its tag; a recycled row
			// reuses that holder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_favorite_list, parent, false);
				holder = initConvertView(convertView);
				convertView.setTag(holder);
			} else {
				holder = (FavoriteItemViewHolder) convertView.getTag();
			}
			final ShoppingListChild data = getItem(position);

			holder.mTitle.setText(data.getTitleClient());

			String price = Price.formatPrice(data.getShoppingListPrice());
			holder.mPrice.setText(price);

			holder.mAddToShoppingList.setChecked(data.isInShoppingList());
			// The listener is replaced on every bind so that it captures the item now in this row,
			// not the one the recycled view showed before.
			holder.mAddToShoppingList.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The item travels in msg.obj to the worker thread, which toggles it in the
					// database, so no database work happens on the UI thread.
					Message message = mWorkerHandler.obtainMessage(MSG_TOGGLE_SL, data);
					message.sendToTarget();
					// Marks shopping-list state as changed, passing this fragment's tag as the
					// second argument.
					mDirtyStateManager.touch(DirtyStateManager.EVENT_SHOPPING_LIST, FavoriteListFragment.FRAGMENT_TAG);
				}
			});

			ItemType type = data.getShoppingListItemType();
			if (type == ItemType.OFFER) {
				Product product = (Product) data;
				// An offer is on sale when the user is logged in and it is a member offer, or is
				// logged out and it is a user offer; otherwise its quantity texts are cleared and
				// its price, marker and arrow are hidden.
				boolean isOnSale = (mIsAuthenticated && product.isMember())
						|| (!mIsAuthenticated && product.isUser());

				holder.mQuantity.setText(isOnSale ? product.getQuantityExpression() : null);
				holder.mQuantityDesc.setText(isOnSale ? product.getQuantityDescription() : null);
				holder.mOnSale.setVisibility(isOnSale ? View.VISIBLE : View.INVISIBLE);
				holder.mArrow.setVisibility(isOnSale ? View.VISIBLE : View.INVISIBLE);
				holder.mPrice.setVisibility(isOnSale ? View.VISIBLE : View.INVISIBLE);

			} else {
				// Texts are cleared because a recycled row may still hold an offer's quantity;
				// non-offer rows always show the price.
				holder.mQuantity.setText(null);
				holder.mQuantityDesc.setText(null);
				holder.mOnSale.setVisibility(View.INVISIBLE);
				holder.mArrow.setVisibility(View.INVISIBLE);
				holder.mPrice.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		@Override
		public boolean isEnabled(int position) {
			// A row is clickable only in a section created enabled; there, offers follow the same
			// on-sale rule as getView, and other types take mEnabled, which is true at that point.
			boolean isEnabled = false;
			
			if (mEnabled) {
				ShoppingListChild item = getItem(position);
				ItemType type = item.getShoppingListItemType();
				if (type == ItemType.OFFER) {
					Product product = (Product) item;
					isEnabled = (mIsAuthenticated && product.isMember())
							|| (!mIsAuthenticated && product.isUser());
				} else {
					isEnabled = mEnabled;
				}
			}

			return isEnabled;
		}

		private FavoriteItemViewHolder initConvertView(View convertView) {

			FavoriteItemViewHolder holder = new FavoriteItemViewHolder();

			holder.mTitle = (TextView) convertView.findViewById(R.id.title);
			holder.mQuantity = (TextView) convertView.findViewById(R.id.quantity);
			holder.mQuantityDesc = (TextView) convertView.findViewById(R.id.quantity_desc);
			holder.mPrice = (TextView) convertView.findViewById(R.id.price);
			holder.mAddToShoppingList = (CheckBox) convertView
					.findViewById(R.id.add_to_shopping_list);
			holder.mOnSale = (ImageView) convertView.findViewById(R.id.is_on_sale);
			holder.mArrow = (ImageView) convertView.findViewById(R.id.arrow_right);

			holder.mTitle.setTypeface(FontManager.MAIN.getTypeface());
			holder.mQuantity.setTypeface(FontManager.MAIN.getTypeface());
			holder.mQuantityDesc.setTypeface(FontManager.MAIN.getTypeface());

			return holder;
		}
	}

	/**
	 * Runs toggles on the worker looper; being static, it holds no reference to the fragment.
	 */
	private static class WorkerHandler extends BaseWorkerHandler {

		public WorkerHandler(Looper looper) {
			super(looper, MSG_TOGGLE_SL);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_TOGGLE_SL) {
				ShoppingListChild shoppingListItem = (ShoppingListChild) msg.obj;
				toggleShoppingList(shoppingListItem);
				tryQuit(false);

			}
		}

		private void toggleShoppingList(ShoppingListChild item) {
			try {
				ItemType itemType = item.getShoppingListItemType();
				ShoppingListChildDao<?> dao = ShoppingListDaoFactory.getDao(itemType);

				// The current flag decides the direction: an item already in the list is removed,
				// otherwise need-to-buy is set to 1 and the item is added.
				if (item.isInShoppingList()) {
					dao.removeFromShoppingList(item);
				} else {
					item.setNeedToBuy(1);
					dao.addToShoppingList(item);
				}

			} catch (SQLException e) {
				// A failed write is logged and not retried, while the checkbox has already changed
				// on screen.
				LogWrapper.e(LOG_TAG, "Unable to persist shopping list changes.", e);
			}
		}
	}

	private static class FavoriteItemViewHolder {
		public TextView mTitle;
		public TextView mPrice;
		public TextView mQuantity;
		public TextView mQuantityDesc;
		public CheckBox mAddToShoppingList;
		public ImageView mOnSale;
		public ImageView mArrow;
	}
}
