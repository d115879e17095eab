/*
 * Lets the user check favorites in a sectioned list and delete them. A loader fetches the
 * favorites grouped by item type, and onLoadFinished adds one adapter section for each non-empty
 * type. Each list click updates mCheckedCounter and the action mode title. Choosing delete gathers
 * the checked rows and posts them to a worker HandlerThread that removes them from the database.
 * It also marks the shopping list dirty and drops the rows from the adapter at once. Closing the
 * action mode clears every check.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.adapters.StickySectionedAdapter;
import dk.tallazo.coop.generic.adapters.StickySectionedAdapter.SectionAdapter;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.DirtyStateManager;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.core.async.BaseWorkerHandler;
import dk.tallazo.coop.generic.core.oauth.CoopAuthUtils;
import dk.tallazo.coop.generic.data.Product;
import dk.tallazo.coop.generic.data.ShoppingListItem;
import dk.tallazo.coop.generic.data.loader.FavoriteListDataLoader;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.db.ShoppingListChild;
import dk.tallazo.coop.generic.db.ShoppingListChild.ItemType;
import dk.tallazo.coop.generic.db.dao.ProductDao;
import dk.tallazo.coop.generic.db.dao.ShoppingListItemDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FavoriteListEditFragment extends StickyListHeadersFragment implements
        LoaderManager.LoaderCallbacks<Map<ShoppingListChild.ItemType, List<ShoppingListChild>>> {
    public static final String FRAGMENT_TAG = "favorite_list_edit";
    static final String LOG_TAG = FavoriteListEditFragment.class.getSimpleName();
    private static final String WORKER_THREAD_NAME = FavoriteListEditFragment.class.getSimpleName() + "Worker";
    /**
     * onCreateLoader returns a favorites loader whatever id it is given.
     */
    private static final int FAVORITE_LIST_LOADER = 10;
    private static final int MSG_DELETE_ITEMS = 1;
    private StickySectionedAdapter<ShoppingListChild> mFavoritesAdapter;
    private ListView mListView;
    private ActionMode mEditMode;
    private EditModeCallback mEditModeCallback;
    /**
     * Count of checked rows. onListItemClick keeps it in step, and clearSelection resets it to
     * zero.
     */
    private int mCheckedCounter;
    private HandlerThread mWorkerThread;
    private WorkerHandler mWorkerHandler;
    private DirtyStateManager mDirtyStateManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDirtyStateManager = CoopApplication.getInstance().getDirtyStateManager();

        mEditModeCallback = new EditModeCallback();

        // The thread is started before its Looper is read, because a HandlerThread has no Looper
        // until it runs.
        mWorkerThread = new HandlerThread(WORKER_THREAD_NAME);
        mWorkerThread.start();
        mWorkerHandler = new WorkerHandler(mWorkerThread.getLooper());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Context context = getActivity().getApplicationContext();

        mListView = getListView();
        // In multiple-choice mode the ListView itself tracks which rows are checked;
        // onListItemClick, clearSelection and removeSelectedChildren all read or write that state.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        mFavoritesAdapter = new StickySectionedAdapter<ShoppingListChild>(context);
        setListAdapter(mFavoritesAdapter);

        setEmptyText(getString(R.string.favorite_is_empty));
        // The list stays hidden until onLoadFinished calls setListShown(true).
        setListShown(false);

        getLoaderManager().initLoader(FAVORITE_LIST_LOADER, null, this);
    }

    @Override
    public void onDestroy() {
        // The HandlerThread started in onCreate is handed to tryQuit(true) here, while the handler
        // itself calls tryQuit(false) after each delete.
        mWorkerHandler.tryQuit(true);

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Drops the reference to the destroyed view; onActivityCreated fetches the ListView again
        // if the view is rebuilt.
        mListView = null;

        super.onDestroyView();
    }

    @Override
    public void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
        // checked is the row's state after this click: a newly checked row adds one to the count,
        // and an unchecked row takes one off.
        boolean checked = mListView.isItemChecked(position);

        if (checked) {
            mCheckedCounter++;
        } else {
            mCheckedCounter--;
        }

        // The first click opens the action mode; for example, a count going from 0 to 1 gives the
        // plural title for a quantity of 1.
        if (null == mEditMode) {
            mEditMode = getSherlockActivity().startActionMode(mEditModeCallback);

            Resources resources = getResources();

            mEditMode.setTitle(resources.getQuantityString(R.plurals.selected_items, mCheckedCounter, mCheckedCounter));
        } else if (!checked && 0 == mCheckedCounter) {
            mEditMode.finish();
        } else {
            Resources resources = getResources();

            mEditMode.setTitle(resources.getQuantityString(R.plurals.selected_items, mCheckedCounter, mCheckedCounter));
        }
    }

    @Override
    public Loader<Map<ShoppingListChild.ItemType, List<ShoppingListChild>>> onCreateLoader(int id, Bundle args) {
        // The loader gets the application context rather than the activity; id and args are not
        // used.
        return new FavoriteListDataLoader(getActivity().getApplicationContext());
    }

    @Override
    public void onLoadFinished(Loader<Map<ItemType, List<ShoppingListChild>>> loader,
            Map<ItemType, List<ShoppingListChild>> favoritesList) {
        // Sections are added in the fixed order custom, offers, ingredients, catalogue, and empty
        // types are skipped. With only offer and catalogue items, the adapter gets those two
        // sections in that order.
        addFavoriteListSection(getString(R.string.sl_section_custom), favoritesList.get(ItemType.CUSTOM));
        addFavoriteListSection(getString(R.string.sl_section_offers), favoritesList.get(ItemType.OFFER));
        addFavoriteListSection(getString(R.string.sl_section_ingredients), favoritesList.get(ItemType.INGREDIENT));
        addFavoriteListSection(getString(R.string.sl_section_catalogue), favoritesList.get(ItemType.CATALOG_OFFER));

        mFavoritesAdapter.notifyDataSetChanged();
        setListShown(true);
    }

    @Override
    public void onLoaderReset(Loader<Map<ShoppingListChild.ItemType, List<ShoppingListChild>>> loader) {
    }

    /**
     * A missing or empty list adds no section, so no header appears without rows.
     */
    private void addFavoriteListSection(String sectionName, List<ShoppingListChild> items) {
        if (null != items && items.size() > 0) {
            mFavoritesAdapter.addSection(sectionName, new FavoritesAdapter(items, getActivity()));
        }
    }

    private void clearSelection() {
        mCheckedCounter = 0;

        int totalItems = mListView.getCount();

        for (int i = 0; i < totalItems; i++) {
            mListView.setItemChecked(i, false);
        }
    }

    private void removeSelectedChildren() {
        List<ShoppingListChild> selectedChildren = new ArrayList<ShoppingListChild>();
        // Parallel to selectedChildren: entry i holds the section index of child i, read before
        // any removal.
        List<Integer> selectedSections = new ArrayList<Integer>();

        // Find all the checked items
        int i;
        int totalItems = mListView.getCount();
        for (i = 0; i < totalItems; i++) {
            if (mListView.isItemChecked(i)) {
                ShoppingListChild selectedChild = mFavoritesAdapter.getItem(i);
                selectedChildren.add(selectedChild);
                selectedSections.add(mFavoritesAdapter.getSectionIndex(i));
            }
        }

        // The same list object goes to the worker thread and is read again below; neither side
        // modifies it after this point.
        Message msg = mWorkerHandler.obtainMessage(MSG_DELETE_ITEMS, selectedChildren);
        msg.sendToTarget();

        markAsDirty();

        int selectedItems = selectedChildren.size();

        // With nothing checked, the message and dirty mark still go out, but the adapter is left
        // untouched.
        if (selectedItems > 0) {
            // Notifications are held back during the removals so the list redraws once, on the
            // notifyDataSetChanged after the loop.
            mFavoritesAdapter.setNotifyOnChange(false);
            for (i = 0; i < selectedItems; i++) {
                int sectionPosition = selectedSections.get(i);
                ShoppingListChild item = selectedChildren.get(i);

                mFavoritesAdapter.remove(sectionPosition, item);
            }

            mFavoritesAdapter.notifyDataSetChanged();
        }
    }

    private void markAsDirty() {
        // Reports through DirtyStateManager that the shopping-list event changed, passing
        // FRAGMENT_TAG as the second key; DirtyStickyListFragment subclasses check this state with
        // isDirty in onStart.
        mDirtyStateManager.touch(DirtyStateManager.EVENT_SHOPPING_LIST, FRAGMENT_TAG);
    }

    /**
     * Adapter for one section's rows. mIsAuthenticated is read once at construction, so a login or
     * logout after the load is not reflected until new adapters are built.
     */
    private static class FavoritesAdapter extends SectionAdapter<ShoppingListChild> {
        private final LayoutInflater mInflater;
        private final boolean mIsAuthenticated;

        public FavoritesAdapter(List<ShoppingListChild> data, Context context) {
            super(data);

            mInflater = LayoutInflater.from(context);
            mIsAuthenticated = CoopAuthUtils.isAuthenticated();
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from the stored item, not its position.
            return getItem(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FavoriteListViewHolder holder;

            // View holder pattern: lookups and typeface setup run only for newly inflated rows,
            // and recycled rows reuse the holder kept in their tag.
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.list_item_favorite_list_edit, parent, false);

                holder = initConvertView(convertView);

                convertView.setTag(holder);
            } else {
                holder = (FavoriteListViewHolder) convertView.getTag();
            }

            ShoppingListChild data = getItem(position);

            holder.mTitle.setText(data.getTitleClient());

            ItemType type = data.getShoppingListItemType();

            if (ItemType.OFFER == type) {
                Product product = (Product) data;
                boolean isOnSale = false;

                // An offer is on sale when the user is signed in and isMember is true, or signed
                // out and isUser is true. Signed in with isMember false and isUser true gives
                // false, so both quantity fields are cleared.
                if ((mIsAuthenticated && product.isMember()) || (!mIsAuthenticated && product.isUser())) {
                    isOnSale = true;
                }

                holder.mTitle.setSingleLine(true);
                // Every branch sets these fields, clearing text left in a recycled row by a
                // previous item.
                holder.mQuantity.setText(isOnSale ? product.getQuantityExpression() : null);
                holder.mQuantityDesc.setText(isOnSale ? product.getQuantityDescription() : null);
            } else {
                // Non-offer titles may wrap. The line setting is set each time because the view
                // may be recycled from an offer row.
                holder.mTitle.setSingleLine(false);
                holder.mQuantity.setText(null);
                holder.mQuantityDesc.setText(null);
            }

            return convertView;
        }

        private FavoriteListViewHolder initConvertView(View convertView) {
            FavoriteListViewHolder holder = new FavoriteListViewHolder();

            holder.mTitle = (TextView) convertView.findViewById(R.id.title);
            holder.mQuantity = (TextView) convertView.findViewById(R.id.quantity);
            holder.mQuantityDesc = (TextView) convertView.findViewById(R.id.quantity_desc);

            holder.mTitle.setTypeface(FontManager.MAIN.getTypeface());
            holder.mQuantity.setTypeface(FontManager.MAIN.getTypeface());
            holder.mQuantityDesc.setTypeface(FontManager.MAIN.getTypeface());

            return holder;
        }
    }

    private static class FavoriteListViewHolder {
        TextView mTitle;
        TextView mQuantity;
        TextView mQuantityDesc;
    }

    private static class WorkerHandler extends BaseWorkerHandler {
        public WorkerHandler(Looper looper) {
            super(looper, 1);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_DELETE_ITEMS:
                deleteFavorites((List<ShoppingListChild>) msg.obj);
                tryQuit(false);
                break;
            }
        }

        /**
         * If either DAO cannot be obtained, the whole batch is skipped. A failure on one item is
         * logged and the loop moves on to the next.
         */
        private void deleteFavorites(List<ShoppingListChild> items) {
            DatabaseHelper dbHelper = CoopApplication.getInstance().getDatabaseHelper();

            try {
                ProductDao productDao = (ProductDao) dbHelper.getDao(Product.class);
                ShoppingListItemDao shoppingListItemDao = (ShoppingListItemDao) dbHelper.getDao(ShoppingListItem.class);

                for (ShoppingListChild child : items) {
                    ItemType itemType = child.getShoppingListItemType();

                    try {
                        // OFFER children are Products and go through ProductDao; every other type
                        // goes through ShoppingListItemDao.
                        if (ItemType.OFFER == itemType) {
                            productDao.removeFromFavorites(child);
                        } else {
                            shoppingListItemDao.removeFromFavorites(child);
                        }
                    } catch (SQLException e) {
                        LogWrapper.e(LOG_TAG, "Unable to remove item from favorite list.", e);
                    }
                }
            } catch (SQLException e) {
                LogWrapper.e(LOG_TAG, "Unable to obtain DAO to remove items from favorite list.", e);
            }
        }
    }

    private class EditModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.favorite_list_edit, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;
            int itemId = item.getItemId();

            if (R.id.menu_delete_item == itemId) {
                // Removal must come before finish, because finishing leads to onDestroyActionMode,
                // which clears the checks that removeSelectedChildren reads.
                removeSelectedChildren();
                mode.finish();

                handled = true;
            }

            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Reset so the next list click opens a new action mode.
            mEditMode = null;

            clearSelection();
        }

    }
}
