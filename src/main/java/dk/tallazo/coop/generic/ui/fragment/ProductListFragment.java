/*
 * Shows an endless list of offer products for one category and offer type, loaded in two stages
 * through the support LoaderManager. The ids loader (OfferIdsDbLoader) runs first and fills
 * mProductIds. Its callback then restarts the data loader, which fetches a page of Product
 * entities from the current size of mProductList and appends them. ProductEndlessAdapter wraps
 * ProductAdapter, which renders mProductList, and each further page is requested by restarting the
 * same data loader from cacheInBackground. mProductIds is kept in the saved state so that a
 * recreated fragment skips the ids stage, and the whole id array is handed to
 * ProductDetailsActivity on a click.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.activities.ProductDetailsActivity;
import dk.tallazo.coop.generic.adapters.EndlessAdapter;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.async.BaseAsyncTaskLoader;
import dk.tallazo.coop.generic.core.oauth.CoopAuthUtils;
import dk.tallazo.coop.generic.data.ImageSize;
import dk.tallazo.coop.generic.data.OfferType;
import dk.tallazo.coop.generic.data.Price;
import dk.tallazo.coop.generic.data.Product;
import dk.tallazo.coop.generic.data.ProductImage;
import dk.tallazo.coop.generic.data.loader.BunchEntityByIdLoader;
import dk.tallazo.coop.generic.data.loader.OfferIdsDbLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProductListFragment extends ListFragment {
    /**
     * Argument keys read in onActivityCreated; the category id defaults to 0 and a missing offer
     * type falls back to REGULAR_OFFER.
     */
    public static final String EXTRA_CATEGORY_ID = "cateogry_id";
    public static final String EXTRA_OFFER_TYPE = "offer_type";

    static final String LOG_TAG = ProductListFragment.class.getSimpleName();
    /**
     * Number of products requested per data-loader run; because the list size is the offset, the
     * third run after two full pages is created with offset 30 and size 15.
     */
    private static final long PRODUCTS_PAGE_SIZE = 15;
    /**
     * Loader ids; both loaders live in this fragment's LoaderManager, so they only need to differ
     * from each other.
     */
    private static final int PRODUCT_IDS_LOADER = 10;
    private static final int PRODUCT_DATA_LOADER = 20;

    private static final String KEY_PRODUCT_IDS = "product_ids";

    /**
     * Ordered offer ids from the ids loader; null until it finishes, and restored from saved state
     * so that the ids query is not repeated.
     */
    private long[] mProductIds;
    private long mCategoryId;
    private OfferType mOfferType;
    private ProductIdsLoaderCallback mProductIdsCallback;
    private ProductDataLoaderCallback mProductDataCallback;
    private ProductEndlessAdapter mProductAdapter;
    /**
     * Products loaded so far, shared by reference with ProductAdapter; it is only appended to, and
     * its size is the offset of the next page.
     */
    private final List<Product> mProductList = new ArrayList<Product>();
    
    /**
     * Without arguments, onActivityCreated leaves mCategoryId at 0 and mOfferType null.
     */
    public static ProductListFragment newInstance() {
        return new ProductListFragment();
    }
    
    public static ProductListFragment newInstance(long categoryId, OfferType offerType) {
        final ProductListFragment instance = new ProductListFragment();
        Bundle args = new Bundle();
        args.putLong(EXTRA_CATEGORY_ID, categoryId);
        args.putParcelable(EXTRA_OFFER_TYPE, offerType);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mProductList and mProductIds across configuration changes
        // instead of reloading them.
        setRetainInstance(true);
        setHasOptionsMenu(false);
        // Only a recreated fragment has saved ids; a fresh one leaves mProductIds null, so the ids
        // loader runs.
        if (savedInstanceState != null) {
            mProductIds = savedInstanceState.getLongArray(KEY_PRODUCT_IDS);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
        	mCategoryId = args.getLong(EXTRA_CATEGORY_ID, 0);
        	mOfferType = args.getParcelable(EXTRA_OFFER_TYPE);
        	if (mOfferType == null) {
        		mOfferType = OfferType.REGULAR_OFFER;
        	}
        }
        // The application context, not the activity, backs the header, the adapters and the
        // loaders.
        Context context = getActivity().getApplicationContext();
        initListView(context);
        mProductIdsCallback = new ProductIdsLoaderCallback();
        mProductDataCallback = new ProductDataLoaderCallback();
        
        // Known ids skip the ids stage: appending is re-armed and the data loader is restarted to
        // fetch a page at the current list size.
        if (mProductIds == null) {
            getLoaderManager().initLoader(PRODUCT_IDS_LOADER,
                    null, mProductIdsCallback);
        } else {
            mProductAdapter.restartAppending();
            getLoaderManager().restartLoader(PRODUCT_DATA_LOADER,
                    null, mProductDataCallback);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only ids are saved; a newly constructed instance starts with an empty mProductList, so
        // its first page is read from offset 0.
        outState.putLongArray(KEY_PRODUCT_IDS, mProductIds);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // List positions include header rows, so the header count is subtracted; with the
        // last-update header present, position 1 opens product index 0 and position 0, the header,
        // opens nothing.
        int headers = mProductAdapter.getHeaderViewsCount();
        if (position >= headers) {
            Intent intent = new Intent(getActivity().getApplicationContext(), ProductDetailsActivity.class);
            // The details screen receives every id plus the tapped index, not only the tapped
            // product.
            intent.putExtra("product_ids", mProductIds);
            intent.putExtra("current_product_position",
                    position - headers);
            startActivity(intent);
        }
    }

    private void initListView(Context context) {
        ListView lv = getListView();
        lv.setSelector(R.drawable.list_item_selector);
        // Add "Last update listed" header
        TextView header = null;
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // The sync timestamp key depends on whether the user is authenticated; the default -1
        // means no sync was recorded, and then no header is added.
        long date = preferences.getLong(CoopAuthUtils.isAuthenticated() 
        		? "last_member_offers_sync_date"
                : "last_user_offers_sync_date", -1); 
        if (date > 0) {
            header = (TextView)LayoutInflater.from(context).inflate(
                    R.layout.view_last_update_offer_header, lv, false);
            header.setTypeface(FontManager.MAIN.getTypeface());
            // The stored value is formatted by DateFormat.format as milliseconds since the epoch
            // and inserted into the last_update_date string.
            header.setText(getString(R.string.last_update_date, DateFormat.format(
                    getString(R.string.offers_pull_date_format), date)));
        }
        // ProductAdapter reads mProductList directly, so products appended by the data callback
        // are what it reports on its next count and getView.
        mProductAdapter = new ProductEndlessAdapter(context, new ProductAdapter(context, mProductList));
        if (header != null) {
            mProductAdapter.addHeaderView(header, null, false, lv);
        }
        // Turned off here; cacheInBackground does no loading itself but only restarts the data
        // loader, whose result arrives through ProductDataLoaderCallback.
        mProductAdapter.setRunInBackground(false);
        setListAdapter(mProductAdapter);
        // The list stays hidden behind the progress view until a callback calls
        // setListShown(true); the empty text then appears if no product was added.
        setListShown(false);
        setEmptyText(getText(R.string.offers_not_found));
    }

    private class ProductIdsLoaderCallback implements
            LoaderManager.LoaderCallbacks<long[]> {

        @Override
        public Loader<long[]> onCreateLoader(int id, Bundle args) {
            Context context = getActivity().getApplicationContext();
            return new OfferIdsDbLoader(mCategoryId, mOfferType, context);
        }

        @Override
        public void onLoadFinished(Loader<long[]> loader, long[] data) {
            // Failure is reported through getLoadException rather than through the result, and
            // reading it requires the loader built in onCreateLoader to be a BaseAsyncTaskLoader.
            BaseAsyncTaskLoader< ? > dbLoader = (BaseAsyncTaskLoader< ? >)loader;
            Throwable le = dbLoader.getLoadException();
            // On failure the ids stay unchanged, no products are requested and the list is
            // revealed, showing the empty text if nothing was loaded before.
            if (le != null) {
                setListShown(true);
            } else {
                mProductIds = data;
                // restartLoader, not initLoader, is used so that a new BunchEntityByIdLoader is
                // built from the new ids and the current list size.
                mProductAdapter.restartAppending();
                getLoaderManager().restartLoader(PRODUCT_DATA_LOADER, null,
                        mProductDataCallback);
            }

        }

        @Override
        public void onLoaderReset(Loader<long[]> product) {
        }
    }

    private class ProductDataLoaderCallback implements
            LoaderManager.LoaderCallbacks<List<Product>> {

        @Override
        public Loader<List<Product>> onCreateLoader(int id, Bundle args) {
            Context context = getActivity().getApplicationContext();
            // Offset and page size are read when the loader is created: with 15 products already
            // listed it gets offset 15 and size 15, so each restart after a full page passes an
            // offset 15 higher.
            return new BunchEntityByIdLoader<Product>(mProductIds,
                    Product.class, context, mProductList.size(),
                    PRODUCTS_PAGE_SIZE);
        }

        @Override
        public void onLoadFinished(Loader<List<Product>> loader,
                List<Product> data) {
            // A null result adds nothing and leaves mLoadMore as it was; an empty page sets
            // mLoadMore false, which cacheInBackground returns on its next call.
            if (data != null) {
                mProductList.addAll(data);
                mProductAdapter.onDataReady();
                mProductAdapter.mLoadMore = !data.isEmpty();
            }
            setListShown(true);
        }

        @Override
        public void onLoaderReset(Loader<List<Product>> loader) {
        }

    }

    private class ProductEndlessAdapter extends EndlessAdapter {
        /**
         * Set by the data callback after each page and false by default; cacheInBackground returns
         * whatever value the last finished page left.
         */
        boolean mLoadMore;

        public ProductEndlessAdapter(Context context, ListAdapter wrapped) {
            super(context, wrapped, R.layout.view_loading_more, false);
        }

        @Override
        protected boolean cacheInBackground() throws Exception {
            // Nothing is cached here; restarting the data loader only schedules the next page,
            // whose rows arrive through ProductDataLoaderCallback and onDataReady.
            getLoaderManager().restartLoader(PRODUCT_DATA_LOADER, null,
                    mProductDataCallback);
            return mLoadMore;
        }
        
        /**
         * Left empty because pages are appended to mProductList in the data callback, not through
         * the endless adapter.
         */
        @Override
        protected void appendCachedData() {
        }
    }

    /**
     * Holds a row's child views so that recycled rows skip findViewById; one is created per
     * inflated row in initConvertView.
     */
    private static class ProductViewHolder {
        View mProgress;
        ImageView mIcon;
        ImageView mSpecialOffer;
        ImageView mOnSale;
        TextView mTitle;
        TextView mDescription;
        TextView mPriceType;
        TextView mPrice;
        TextView mValidPeriod;
        TextView mSavePrice;
    }
    
    /**
     * Renders the list passed in without copying it, so its rows follow whatever the data callback
     * has appended.
     */
    private static class ProductAdapter extends BaseAdapter {
        private final List<Product> mProducts;
        private final LayoutInflater mInflater;
        private final ImageLoader mImageLoader;
        private final Resources mResources;

        public ProductAdapter(Context context, List<Product> products) {
            mProducts = products;
            mInflater = LayoutInflater.from(context);
            mImageLoader = 
                    (ImageLoader)context.getSystemService("com.google.android.imageloader");
            mResources = context.getResources();
        }
        
        @Override
        public int getCount() {
            return mProducts.size();
        }
        
        @Override
        public Product getItem(int position) {
            return mProducts.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return getItem(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ProductViewHolder holder = null;
            // A null convertView means a new row is inflated and its holder attached as the tag;
            // recycled rows reuse the tag, so every view below is set on every bind to clear
            // values left from the previous product.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_offer, parent, false);
                holder = initConvertView(convertView);
                convertView.setTag(holder);
            } else {
                holder =  (ProductViewHolder)convertView.getTag();
            }
            
            Product product = getItem(position);
            
            holder.mTitle.setText(product.getTitleClient());
            String description = product.getDescription();
            // An empty or null description clears the text instead of passing it to Html.fromHtml.
            holder.mDescription.setText(TextUtils.isEmpty(description) ? null : 
                    Html.fromHtml(description));
            
            Price specialPrice = product.getSpecialPrice();
            String price = Price.formatPrice(specialPrice);
            
            // An empty formatted special price hides both price views and shows the on-sale image
            // instead.
            if (TextUtils.isEmpty(price)) {
                holder.mPriceType.setVisibility(View.GONE);
                holder.mPrice.setVisibility(View.GONE);
                holder.mOnSale.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the on-sale image's space in the row layout.
                holder.mOnSale.setVisibility(View.INVISIBLE);
                holder.mPrice.setVisibility(View.VISIBLE);
                holder.mPrice.setText(price);
                String type = null;
                if (specialPrice != null) {
                    type = specialPrice.getName();
                }
                if (TextUtils.isEmpty(type)) {
                    holder.mPriceType.setVisibility(View.GONE);
                } else {
                    holder.mPriceType.setVisibility(View.VISIBLE);
                    // The price name is upper-cased with the device's default locale.
                    holder.mPriceType.setText(type.toUpperCase(Locale.getDefault()));
                }
            }
            
            final boolean specialOffer = product.getOfferType() == 
                    OfferType.SPECIAL_OFFER;
            
            // Special offers get their own price colour and left padding and never show the save
            // line; regular offers reset colour and padding because the row may have been recycled
            // from a special offer.
            if (specialOffer) {
                holder.mSpecialOffer.setVisibility(View.VISIBLE);
                holder.mPrice.setTextColor(mResources.getColor(R.color.price_special_offer));
                int spacing = mResources.getDimensionPixelSize(R.dimen.special_price_padding); 
                holder.mPrice.setPadding(spacing, 0, 0, 0);
                holder.mSavePrice.setVisibility(View.GONE);
            } else {
                holder.mSpecialOffer.setVisibility(View.GONE);
                holder.mPrice.setTextColor(mResources.getColor(R.color.price_regular_offer));
                holder.mPrice.setPadding(0, 0, 0, 0);
                // For regular offers, a non-empty quantity expression is shown in the save line in
                // preference to the save price.
                if (TextUtils.isEmpty(product.getQuantityExpression())) {
                    Price savePrice = product.getSavePrice();
                    if (savePrice != null) {
                        // The save line is the price name, followed by a space and the formatted
                        // amount when that is not empty, e.g. name 'Save' and amount 'A' give
                        // 'Save A'; if both are empty the line is hidden.
                        StringBuilder sb = new StringBuilder(
                                savePrice.getName());
                        String saveValue = Price.formatPrice(savePrice.getAmount());
                        if (!TextUtils.isEmpty(saveValue)) {
                            sb.append(" ").append(saveValue);
                        }
                        if (sb.length() > 0) {
                            holder.mSavePrice.setText(sb.toString());
                            holder.mSavePrice.setVisibility(View.VISIBLE);
                        } else {
                            holder.mSavePrice.setVisibility(View.GONE);
                        }
                    } else {
                        holder.mSavePrice.setVisibility(View.GONE);
                    }
                } else {
                    holder.mSavePrice.setText(product.getQuantityExpression());
                    holder.mSavePrice.setVisibility(View.VISIBLE);
                }
            }
            
            holder.mValidPeriod.setText(product.getValidPeriod());

            // Hide progress bar until the image is known to be loading
            final View progress = holder.mProgress;
            progress.setVisibility(View.GONE);

            // Bind product image
            ProductImage prodIcon = product
                    .getProductImage(ImageSize.SMALL);
            // Binds the small image URL to the icon; the callback hides the spinner once the image
            // loads or fails.
            ImageLoader.BindResult bindResult = mImageLoader.bind(holder.mIcon,
                    prodIcon.getUrl(), new ImageLoader.Callback() {

                        @Override
                        public void onImageError(ImageView view, String uri,
                                Throwable error) {

                            progress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onImageLoaded(ImageView view, String uri) {
                            progress.setVisibility(View.GONE);
                        }
                    });

            // The spinner is shown only when bind reports LOADING; any other result leaves it
            // hidden.
            if (bindResult == ImageLoader.BindResult.LOADING) {
                progress.setVisibility(View.VISIBLE);
            }
            
            return convertView;
        }

        /**
         * Typefaces are set here, once per inflated row, rather than on each bind.
         */
        private ProductViewHolder initConvertView(View convertView) {
            ProductViewHolder holder = new ProductViewHolder();
            holder.mProgress = convertView.findViewById(R.id.progress_image);
            holder.mIcon = (ImageView)convertView.findViewById(R.id.icon);
            holder.mOnSale = (ImageView)convertView.findViewById(R.id.on_sale);
            holder.mSpecialOffer = (ImageView)convertView.findViewById(R.id.special_offer);
            holder.mTitle = (TextView)convertView.findViewById(R.id.title);
            holder.mDescription = (TextView)convertView.findViewById(R.id.description);
            holder.mPriceType = (TextView)convertView.findViewById(R.id.price_type);
            holder.mPrice = (TextView)convertView.findViewById(R.id.price);
            holder.mValidPeriod = (TextView)convertView.findViewById(R.id.valid_period);
            holder.mSavePrice = (TextView)convertView.findViewById(R.id.save_price);
            
            holder.mTitle.setTypeface(FontManager.COOP_BOLD.getTypeface());
            holder.mDescription.setTypeface(FontManager.COOP.getTypeface());
            holder.mPriceType.setTypeface(FontManager.COOP_BOLD.getTypeface());
            holder.mPrice.setTypeface(FontManager.COOP_BOLD.getTypeface());
            holder.mValidPeriod.setTypeface(FontManager.COOP.getTypeface());
            return holder;
        }
    }
}
