/*
 * Shows a search list over shopping-list entries in which tapping a row adds it to or removes it
 * from the shopping list, capped at MAX_CHECKED_ITEMS checked entries. Text from the
 * SearchFragment restarts a search loader, and each result set is shown through SearchAdapter with
 * a typed-text CUSTOM entry put first. A separate count loader seeds mCheckedItemsCounter. Each
 * click updates that counter on the UI thread and queues the database write on a HandlerThread
 * through WorkerHandler. The request then calls onFinished, which greys out and disables unchecked
 * rows once the limit is reached.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.google.android.imageloader.ImageLoader;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.DirtyStateManager;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.core.async.BaseWorkerHandler;
import dk.tallazo.coop.generic.data.ImageSize;
import dk.tallazo.coop.generic.data.Price;
import dk.tallazo.coop.generic.data.Product;
import dk.tallazo.coop.generic.data.ProductImage;
import dk.tallazo.coop.generic.data.ShoppingListItem;
import dk.tallazo.coop.generic.data.loader.CountShoppingListDbLoader;
import dk.tallazo.coop.generic.data.loader.FindShoppingListItemLoader;
import dk.tallazo.coop.generic.db.ShoppingListChild;
import dk.tallazo.coop.generic.db.ShoppingListChildDao;
import dk.tallazo.coop.generic.db.ShoppingListDaoFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ShoppingListSearchFragment extends SherlockListFragment implements SearchFragment.OnTextChangeListener,
        LoaderManager.LoaderCallbacks<List<ShoppingListChild>>, SearchFragment.OnCloseSearchEditTextListener,
        SearchFragment.OnActionViewCollapsedListener {

    static final String LOG_TAG = ShoppingListSearchFragment.class.getSimpleName();

    public static final String FRAGMENT_TAG = "shopping_list_search";

    /** Maximum number of items that can be checked during search. */
    private static final int MAX_CHECKED_ITEMS = 50;

    /**
     * Two loader ids in the same LoaderManager: the search loader is restarted on every text
     * change, while the count loader is started only once, in onActivityCreated.
     */
    private static final int INTERNAL_SEARCH_SHOPPING_LIST_ITEM_LOADER = 10;
    private static final int COUNT_SHOPPING_LIST_LOADER = 20;
    /** Constant used to identify toggleShoppingList message. */
    private static final int MSG_TOGGLE_SL = 1;
    /** Name of the worker thread used by the {@link HandlerThread}. */
    private static final String WORKER_THREAD_NAME = ShoppingListSearchFragment.class.getSimpleName() + "Worker";


    /**
     * Latest search text. onCreateLoader and initCustomProduct both read it, so it must be set
     * before the search loader is restarted.
     */
    private String mFilter;
    private SearchAdapter mAdapter;
    private DirtyStateManager mDirtyStateManager;

    /**
     * A sole purpose of this field is holding application context to avoid leaks.
     */
    private Context mContext;

    /**
     * Handler used to deliver messages back to the UI thread.
     */
    private Handler mUiHandler;

    /**
     * Worker thread used to persist shopping list changes to the database in background.
     */
    private HandlerThread mWorkerThread;

    /**
     * Handler used to execute task in worker thread.
     */
    private WorkerHandler mWorkerHandler;

    /**
     * Number of items currently in the shopping list. It is seeded by the count loader and moved
     * up or down by one on each row click. Until the count loader finishes it stays 0, so the
     * limit is not enforced before then.
     */
    private int mCheckedItemsCounter = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDirtyStateManager = CoopApplication.getInstance().getDirtyStateManager();
        // Subscribes under FRAGMENT_TAG. onDestroy unsubscribes the same event and tag pair, and
        // each row click touches it.
        mDirtyStateManager.subscribe(DirtyStateManager.EVENT_SHOPPING_LIST, FRAGMENT_TAG);

        mUiHandler = new Handler(Looper.getMainLooper());
        // The worker handler is built on the worker thread's Looper. getLooper() blocks until that
        // Looper exists, so mWorkerHandler is assigned before onCreate returns.
        mWorkerThread = new HandlerThread(WORKER_THREAD_NAME);
        mWorkerThread.start();
        mWorkerHandler = new WorkerHandler(mWorkerThread.getLooper());
    }

    @Override
    public void onDestroy(){
        // Stopping worker thread.
        mWorkerHandler.tryQuit(true);

        mDirtyStateManager.unsubscribe(DirtyStateManager.EVENT_SHOPPING_LIST, FRAGMENT_TAG);

        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The application context outlives the activity, and it is later used by the count loader
        // and by the toasts, which onFinished may show after the click.
        mContext = getActivity().getApplicationContext();

        // Nothing is loading until the user types, so the empty list is shown straight away.
        setListShown(true);
        // The adapter keeps this ArrayList as its backing store. clearAdapter and addCollection
        // change it in place instead of replacing it.
        mAdapter = new SearchAdapter(getActivity().getApplicationContext(), new ArrayList<ShoppingListChild>());
        initListView();
        initSearch();

        // The count loader's result sets mCheckedItemsCounter and may switch the adapter into the
        // limit-reached state before any click happens.
        getLoaderManager().initLoader(COUNT_SHOPPING_LIST_LOADER, null, new CountShoppingListLoaderCallback());
    }

    private void initListView() {
        ListView listView = getListView();
        listView.setAdapter(mAdapter);
        listView.setSelector(R.drawable.list_item_selector);
        // Multiple choice lets the ListView keep a checked flag for each position. onLoadFinished
        // writes these flags, and onListItemClick reads them.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

    }

    private void initSearch() {
        // The SearchFragment must already be attached under R.id.search_fragment in the same
        // fragment manager. This fragment registers itself as its text, close and collapse
        // listener.
        SearchFragment searchFragment =
                (SearchFragment) getFragmentManager().findFragmentById(R.id.search_fragment);

        searchFragment.setExpandSearchByDefault(true);
        searchFragment.setHasOptionsMenu(true);
        searchFragment.setOnTextChangeListener(this);
        searchFragment.setOnCloseSearchEditTextListener(this);
        searchFragment.setOnActionViewCollapsedListener(this);
        searchFragment.setHomeMenuIconId(R.drawable.logo);
    }


    @Override
    public boolean onTextChanged(final String text) {
        // The list is hidden while the search runs, and onLoadFinished shows it again.
        setListShown(false);
        mFilter = text;
        // restartLoader drops the previous search loader, so only results for the newest text
        // reach onLoadFinished.
        getLoaderManager().restartLoader(INTERNAL_SEARCH_SHOPPING_LIST_ITEM_LOADER, null, this);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        return false;
    }

    @Override
    public Loader<List<ShoppingListChild>> onCreateLoader(int id,
                                                          Bundle args) {

        // With an empty filter the old results are cleared at once. A loader is still created with
        // that filter, and whatever it returns replaces the cleared list in onLoadFinished.
        if (TextUtils.isEmpty(mFilter)) {
            setListShown(true);
            mAdapter.clearAdapter();
            mAdapter.notifyDataSetChanged();
        }

        return new FindShoppingListItemLoader(getView().getContext().getApplicationContext(), mFilter);
    }

    @Override
    public void onLoadFinished(Loader<List<ShoppingListChild>> l, List<ShoppingListChild> list) {
        mAdapter.clearAdapter();

        // A CUSTOM entry titled with the filter is put first unless one is already first. For
        // example, filter "milk" with results [A, B] becomes ["milk" custom, A, B]. Results that
        // already start with a CUSTOM entry are kept as they are. A null filter never gets a
        // custom entry.
        if (list.isEmpty() || ShoppingListChild.ItemType.CUSTOM != list.get(0).getShoppingListItemType()) {
           if(mFilter != null){
               list.add(0, initCustomProduct()); // Add as the first item on the search list
           }
        }

        mAdapter.addCollection(list);

        ListView listView = getListView();
        // Positions in list match adapter positions because the adapter was just cleared and
        // filled from this same list. Checked flags therefore mirror isInShoppingList row by row.
        for (int i = 0; i < list.size(); i++) {
            listView.setItemChecked(i, list.get(i).isInShoppingList());
        }

        mAdapter.notifyDataSetChanged();
        setListShown(true);
    }

    /**
     * Builds an entry that is not yet stored: its type is CUSTOM and its title is the current
     * filter text.
     */
    private ShoppingListItem initCustomProduct() {
        ShoppingListItem shoppingListItem = new ShoppingListItem();

        shoppingListItem.setItemType(ShoppingListChild.ItemType.CUSTOM);
        shoppingListItem.setTitle(mFilter);

        return shoppingListItem;
    }

    @Override
    public void onLoaderReset(Loader<List<ShoppingListChild>> loader) {
        // do nothing
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // In multiple-choice mode the ListView has already flipped the row's checked flag before
        // this callback runs. A checked row therefore means it was just added, and the counter
        // goes up; an unchecked row means it was removed, and the counter goes down.
        if (l.isItemChecked(position)) {
            mCheckedItemsCounter++;
        } else {
            mCheckedItemsCounter--;
        }
        // The worker chooses between add and remove from the child's own isInShoppingList value,
        // not from the ListView's checked flag.
        final ShoppingListChild child = (ShoppingListChild) l.getItemAtPosition(position);

        // Executing database changes in worker thread to avoid UI responsiveness lag in UI thread.
        BaseWorkerHandler.WorkerHandlerRequest<ShoppingListChild> workerHandlerRequest =
                new BaseWorkerHandler.WorkerHandlerRequest<ShoppingListChild>(child, mUiHandler) {
            // The request is built with mUiHandler, which runs on the main looper. Example: with
            // the counter at 49, checking one more gives 50, which is at least MAX_CHECKED_ITEMS,
            // so unchecked rows are disabled and the toast appears. Unchecking one then gives 49
            // and enables them again.
            @Override
            public void onFinished() {

                // mDisableUnchecked indicates if unselected items in list should not be clickable
                final boolean shouldDisableUnchecked = mCheckedItemsCounter >= MAX_CHECKED_ITEMS;

                // The adapter is only refreshed when the disabled state actually flips, so the
                // toast appears once for each crossing of the limit and not on every click past
                // it.
                if (mAdapter.mDisableUnchecked != shouldDisableUnchecked) {

                    mAdapter.mDisableUnchecked = shouldDisableUnchecked;
                    mAdapter.notifyDataSetChanged();

                    if (shouldDisableUnchecked) {
                        Toast.makeText(mContext, R.string.sl_product_limit_message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        // The request travels as msg.obj, and WorkerHandler casts it back by checking what ==
        // MSG_TOGGLE_SL.
        Message msg = mWorkerHandler.obtainMessage(MSG_TOGGLE_SL, workerHandlerRequest);

        msg.sendToTarget();

        // The event is touched right after the write is queued, so it may fire before the database
        // change has finished.
        mDirtyStateManager.touch(DirtyStateManager.EVENT_SHOPPING_LIST, FRAGMENT_TAG);
    }

    @Override
    public void onCloseSearchEditText() {
        // Closing the search field ends the whole hosting activity, and so does collapsing the
        // action view below.
        getActivity().finish();
    }

    @Override
    public void OnActionViewCollapsed() {
        getActivity().finish();
    }

    /**
     * Receives the stored shopping-list size and uses it to seed the click counter and the limit
     * state.
     */
    private class CountShoppingListLoaderCallback implements LoaderManager.LoaderCallbacks<Long> {

        @Override
        public Loader<Long> onCreateLoader(int id, Bundle args) {
            return new CountShoppingListDbLoader(mContext);
        }

        @Override
        public void onLoadFinished(Loader<Long> loader, Long shoppingListCounter) {
            // The stored count replaces the counter outright. For example, a count of 52 sets it
            // to 52, disables unchecked rows and shows the limit toast.
            mCheckedItemsCounter = shoppingListCounter.intValue();

            if(mCheckedItemsCounter >= MAX_CHECKED_ITEMS) {
                mAdapter.mDisableUnchecked = true;
                mAdapter.notifyDataSetChanged();

                Toast.makeText(mContext, R.string.sl_product_limit_message, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onLoaderReset(Loader<Long> loader) {
            // do nothing
        }
    }

    /**
     * Binds search results to rows. Rows not in the shopping list are greyed out and made
     * unclickable while mDisableUnchecked is set.
     */
    private static class SearchAdapter extends BaseAdapter {

        private final List<ShoppingListChild> mProducts;
        private final LayoutInflater mInflater;
        private final ImageLoader mImageLoader;

        /** Set to true when limit of checked items has been achieved. */
        boolean mDisableUnchecked;

        /**
         * A saturation of 0 in the colour matrix turns the icon into grayscale. The filter is
         * built once and shared by all disabled rows.
         */
        private final ColorFilter mGrayFilter;

        public SearchAdapter(Context context, List<ShoppingListChild> products) {
            mProducts = products;
            mInflater = LayoutInflater.from(context);
            // The image loader is looked up by service name on the context passed in, which is the
            // application context.
            mImageLoader = (ImageLoader) context.getSystemService("com.google.android.imageloader");

            // Initializing gray color filter for disabled items.
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            mGrayFilter = new ColorMatrixColorFilter(matrix);
        }

        @Override
        public int getCount() {
            return mProducts.size();
        }

        @Override
        public ShoppingListChild getItem(int position) {
            return mProducts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they change whenever a new result set is loaded.
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // If product is not in shopping list and limit of checked items has been achieved then disabled.
            final ShoppingListChild child = getItem(position);
            // Example: while the limit is reached, a row whose item is already in the list stays
            // enabled so it can be unchecked, and any other row returns false.
            return !mDisableUnchecked || (mDisableUnchecked && child.isInShoppingList());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            View itemView = convertView;

            // A new row has its child views looked up and its fonts set once, and these are kept
            // in the tag. Recycled rows reuse that holder.
            if (itemView == null) { // new view


                holder = new ViewHolder();

                itemView = mInflater.inflate(R.layout.list_item_shopping_list_search, parent, false);

                holder.progress = itemView.findViewById(R.id.progress_image);
                holder.icon = (ImageView) itemView.findViewById(R.id.image_view_item_image);
                holder.title = (TextView) itemView.findViewById(R.id.text_view_title);
                holder.price = (TextView) itemView.findViewById(R.id.text_view_price);
                holder.quantity = (TextView) itemView.findViewById(R.id.quantity);
                holder.quantityDesc = (TextView) itemView.findViewById(R.id.quantity_desc);

                holder.title.setTypeface(FontManager.MAIN_BOLD.getTypeface());
                holder.price.setTypeface(FontManager.MAIN_BOLD.getTypeface());
                holder.quantity.setTypeface(FontManager.MAIN.getTypeface());
                holder.quantityDesc.setTypeface(FontManager.MAIN.getTypeface());

                itemView.setTag(holder);

            } else { // re-using view
                holder = (ViewHolder) convertView.getTag();
            }

            final ShoppingListChild shoppingListChild = getItem(position);

            if (ShoppingListChild.ItemType.OFFER != shoppingListChild.getShoppingListItemType()) {
                // Only OFFER items are Products with an image, price and quantity; for the other
                // types those views are hidden.
                setHolderItemsVisibility(holder, View.GONE);
            } else {
                setHolderItemsVisibility(holder, View.VISIBLE);
                // The cast relies on OFFER items being Product instances.
                final Product product = (Product) shoppingListChild;
                initProductImage(product, holder);
                holder.quantity.setText(product.getQuantityExpression());
                holder.quantityDesc.setText(product.getQuantityDescription());
            }

            holder.title.setText(shoppingListChild.getTitleClient());
            // Title and price are set for every item type, so they always overwrite a recycled
            // row's old values.
            holder.price.setText(Price.formatPrice(shoppingListChild.getShoppingListPrice()));

            // The enabled state is applied again on every bind, because recycled rows keep their
            // previous state and mDisableUnchecked can change between binds.
            setChildrenEnabled(isEnabled(position), itemView, holder);

            return itemView;
        }

        private void setChildrenEnabled(boolean enabled, View convertView, ViewHolder holder) {

            // Make list item selectable only if it is in shopping list or less than MAX_CHECKED_ITEMS are checked.
            convertView.setEnabled(enabled);

            holder.price.setEnabled(enabled);
            holder.title.setEnabled(enabled);
            holder.quantity.setEnabled(enabled);
            holder.quantityDesc.setEnabled(enabled);

            // If item is disabled then set image to gray.
            if (enabled) {
                holder.icon.clearColorFilter();
            } else {
                holder.icon.setColorFilter(mGrayFilter);
            }
        }

        /**
         * The progress view is shown only when binding returns LOADING. Either callback hides it
         * once the image arrives or fails.
         */
        private void initProductImage(final Product product, ViewHolder holder) {
            final ProductImage productImage = product.getProductImage(ImageSize.SMALL);
            final View progress = holder.progress;

            ImageLoader.BindResult bindResult = mImageLoader.bind(holder.icon, productImage.getUrl(),
                    new ImageLoader.Callback() {
                @Override
                public void onImageLoaded(ImageView imageView, String url) {
                    progress.setVisibility(View.GONE);
                }

                @Override
                public void onImageError(ImageView imageView, String url, Throwable error) {
                    progress.setVisibility(View.GONE);
                }
            });
            if (bindResult == ImageLoader.BindResult.LOADING) {
                progress.setVisibility(View.VISIBLE);
            }
        }

        private void setHolderItemsVisibility(ViewHolder holder, int visibility) {
            // progress is hidden in all cases; image loading shows it again when needed.
            holder.progress.setVisibility(View.GONE);
            holder.icon.setVisibility(visibility);
            holder.price.setVisibility(visibility);
            holder.quantity.setVisibility(visibility);
            holder.quantityDesc.setVisibility(visibility);
        }

        /**
         * The adapter list is cleared and filled in place and is not notified here. Callers call
         * notifyDataSetChanged themselves.
         */
        public void clearAdapter() {
            mProducts.clear();
        }

        public void addCollection(final List<ShoppingListChild> list) {
            mProducts.addAll(list);
        }

        /**
         * Caches a row's child views so that recycled rows skip findViewById.
         */
        private static class ViewHolder {
            View progress;
            ImageView icon;
            TextView title;
            TextView price;
            TextView quantity;
            TextView quantityDesc;
        }
    }

    /**
     * Worker handler used to persist shopping list changes in background.
     */
    private static class WorkerHandler extends BaseWorkerHandler{

        public WorkerHandler(Looper looper) {
            super(looper, MSG_TOGGLE_SL);
        }

        @Override
        public void handleMessage(Message msg) {
            // Any other message code is ignored.
            if (msg.what == MSG_TOGGLE_SL) {
                @SuppressWarnings("unchecked")
                WorkerHandlerRequest<ShoppingListChild> workerHandlerRequest =
                        (WorkerHandlerRequest<ShoppingListChild>) msg.obj;

                // The database change runs synchronously on the worker thread. postFinish is
                // reached even after a failure, because toggleShoppingList catches SQLException
                // itself.
                toggleShoppingList(workerHandlerRequest.getData());

                workerHandlerRequest.postFinish();
                tryQuit(false);
            }
        }

        private void toggleShoppingList(ShoppingListChild child) {
            try {
                final ShoppingListChild.ItemType itemType = child.getShoppingListItemType();
                final ShoppingListChildDao<?> dao = ShoppingListDaoFactory.getDao(itemType);
                // Already in the list means remove. Otherwise the need-to-buy count is set to 1
                // and the child is added, through the DAO chosen for its item type.
                if (child.isInShoppingList()) {
                    dao.removeFromShoppingList(child);
                } else {
                    child.setNeedToBuy(1);
                    dao.addToShoppingList(child);
                }

            } catch (SQLException e) {
                // A failed write is only logged. The UI counter and the checked flag were already
                // changed on the UI thread and are not rolled back.
                LogWrapper.e(LOG_TAG, "Unable to persist shopping list changes.", e);
            }
        }
    }
}
