/*
 * Shows one product's details: the product is loaded by id through a loader, then one of two
 * layouts is inflated into a ViewStub depending on its offer type and sign-in state, and two
 * checkboxes let the user toggle favorite and shopping-list membership. The id comes from the
 * arguments bundle built by newInstance and must be present by onActivityCreated, which wires the
 * views and either starts the loader or reuses an already loaded product. Checkbox clicks update
 * their label on the UI thread, post the shared Product object to a handler on a private
 * HandlerThread, and mark shopping-list state dirty. The worker reads the product's current flags
 * to decide whether to add or remove it through ProductDao, logging any SQLException.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.DirtyStateManager;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.core.async.BaseWorkerHandler;
import dk.tallazo.coop.generic.core.oauth.CoopAuthUtils;
import dk.tallazo.coop.generic.data.ImageSize;
import dk.tallazo.coop.generic.data.OfferType;
import dk.tallazo.coop.generic.data.Price;
import dk.tallazo.coop.generic.data.Product;
import dk.tallazo.coop.generic.data.ProductImage;
import dk.tallazo.coop.generic.data.loader.EntityByIdLoader;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.db.dao.ProductDao;

import java.sql.SQLException;
import java.util.Locale;

/**
 * This fragment is used to show fine details of selected product.
 *
 * Use newInstance(long productId) method to get ready to use instance of this
 * fragment.
 *
 */
public class ProductDetailsFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Product> {

    /**
     * Extra name of input argument that must be provided when created the static instance of this
     * fragment.
     */
    public static final String EXTRA_PRODUCT_ID = "product_id";
    /**
     * Tag name that should be used to find fragment by tag inside FragmentManager.
     */
    public static final String FRAGMENT_TAG = "product_details";

    /**
     * Loader id passed to restartLoader; the callbacks do not check it since this fragment runs
     * only this one loader.
     */
    private static final int PRODUCT_DETAILS_LOADER = 10;

    /**
     * Package-visible tag used for logging, including by the static WorkerHandler when a database
     * change fails.
     */
    static final String LOG_TAG = ProductDetailsFragment.class.getSimpleName();

    /**
     * Handler message to toggle favorites
     */
    private static final int MSG_TOGGLE_FAVORITE = 1;
    /**
     * Handler message to toggle shopping list
     */
    private static final int MSG_TOGGLE_SHOPPING_LIST = 2;

    /**
     * Name of the background thread, e.g. "ProductDetailsFragmentWorker".
     */
    private static final String WORKER_THREAD_NAME = ProductDetailsFragment.class.getSimpleName() + "Worker";

    /**
     * Thread started in onCreate that hosts mWorkerHandler's Looper; one per fragment instance.
     */
    private HandlerThread mWorkerThread;

    /**
     * Receives toggle messages from the checkbox listeners and runs the DAO writes off the UI
     * thread.
     */
    private WorkerHandler mWorkerHandler;

    /**
     * Id of product which details to show
     */
    private long mProductId;

    /**
     * Loading indicator, shown while the loader runs and hidden in onLoadFinished.
     */
    private View mProgress;
    /**
     * Placeholder replaced by either the regular or the special offer layout; a ViewStub can be
     * inflated only once, so it is looked up again from each new view in onActivityCreated.
     */
    private ViewStub mDetailsStub;
    /**
     * Shown instead of details when the product's offer type cannot be displayed.
     */
    private View mProductNotAvailable;

    /**
     * Checked state mirrors whether the product is a favorite; the label swaps between add and
     * remove text.
     */
    private CheckBox mAddToFavorite;
    private CheckBox mAddToShoppingList;

    /**
     * Currently displayed product
     */
    private Product mProduct;

    /**
     * Application-wide tracker notified through markAsDirty after each toggle.
     */
    private DirtyStateManager mDirtyStateManager;

    /**
     * Creates new instance of this fragment for given productId
     *
     * @param productId id of product which details to show
     */
    public static ProductDetailsFragment newInstance(long productId) {
        ProductDetailsFragment instance = new ProductDetailsFragment();
        Bundle args = new Bundle();
        args.putLong(EXTRA_PRODUCT_ID, productId);
        // Storing the id in the arguments bundle lets the framework restore it when it recreates
        // the fragment; onActivityCreated reads it back.
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken from the application singleton; markAsDirty relies on it being set here before any
        // click can happen.
        mDirtyStateManager = CoopApplication.getInstance().getDirtyStateManager();

        mWorkerThread = new HandlerThread(WORKER_THREAD_NAME);
        // The thread must be started before its Looper can be obtained on the next line.
        mWorkerThread.start();
        // getLooper() waits until the worker's Looper is ready, so mWorkerHandler is set before
        // onCreate returns.
        mWorkerHandler = new WorkerHandler(mWorkerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        // Asks the worker handler to finish through BaseWorkerHandler before the fragment is torn
        // down; this call passes true, while the handler itself passes false after each message.
        mWorkerHandler.tryQuit(true);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_product_details, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // A fragment created without newInstance has no id, so it fails fast instead of loading an
        // undefined product.
        if (args == null || !args.containsKey(EXTRA_PRODUCT_ID)) {
            throw new IllegalStateException("Product id is not provided to show details.");
        }

        // Must be set before restartLoader below, because onCreateLoader reads mProductId rather
        // than a loader args bundle.
        mProductId = args.getLong(EXTRA_PRODUCT_ID);
        View fragmentView = getView();
        // Views are looked up on every call so a recreated view gets fresh references, including
        // an uninflated stub.
        mDetailsStub = (ViewStub) fragmentView.findViewById(R.id.product_details);
        mProductNotAvailable = fragmentView.findViewById(R.id.product_not_available);
        mProgress = fragmentView.findViewById(R.id.progress);
        mAddToFavorite = (CheckBox) fragmentView.findViewById(R.id.add_to_favorites);
        mAddToShoppingList = (CheckBox) fragmentView.findViewById(R.id.add_to_shopping_list);

        mAddToFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CheckBox has already flipped its checked state when onClick runs, so isChecked
                // gives the new state, e.g. a newly checked box shows the remove label.
                CheckBox checkBox = (CheckBox) v;
                // Clicks before the product loads are ignored; the box still toggles visually but
                // no message is sent.
                if (mProduct != null) {
                    checkBox.setText(checkBox.isChecked() ? R.string.remove_product_from_favorites
                            : R.string.add_product_to_favorites);
                    // The shared Product instance travels as msg.obj; the worker decides add or
                    // remove from the product's own favorite flag, not from the checkbox.
                    Message msq = mWorkerHandler.obtainMessage(MSG_TOGGLE_FAVORITE, mProduct);
                    msq.sendToTarget();
                    // Runs on the UI thread right after queuing, so the dirty mark can precede the
                    // worker's database write.
                    markAsDirty();
                }
            }
        });

        mAddToShoppingList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                // Same flow as the favorites box; the worker picks the direction from
                // isInShoppingList on the product.
                if (mProduct != null) {
                    checkBox.setText(checkBox.isChecked() ? R.string.remove_from_shopping_list
                            : R.string.add_to_shopping_list);
                    Message msq = mWorkerHandler.obtainMessage(MSG_TOGGLE_SHOPPING_LIST, mProduct);
                    msq.sendToTarget();
                    markAsDirty();
                }
            }
        });


        // mProduct survives view recreation on the same instance, so a rebuilt view is filled from
        // it without another load; otherwise the progress view is shown and the loader restarted,
        // which discards any earlier result for this id.
        if (mProduct == null) {
            mProgress.setVisibility(View.VISIBLE);
            getLoaderManager().restartLoader(PRODUCT_DETAILS_LOADER, null, this);
        } else {
            initDetails(mProduct);
        }

    }

    @Override
    public Loader<Product> onCreateLoader(int id, Bundle args) {
        // The application context keeps the loader from holding a reference to the activity.
        Context context = getActivity().getApplicationContext();
        return new EntityByIdLoader<Product>(mProductId, Product.class, context);
    }

    @Override
    public void onLoadFinished(Loader<Product> loader, Product product) {
        // Stored so onActivityCreated can rebuild the details and so the click listeners can send
        // the product to the worker.
        mProduct = product;
        initDetails(product);
        // Progress is hidden only after the details have been inflated.
        mProgress.setVisibility(View.GONE);
    }

    /**
     * Left empty; mProduct keeps the last delivered product.
     */
    @Override
    public void onLoaderReset(Loader<Product> loader) {
    }

    private void markAsDirty() {
        // Both toggles report the shopping-list event, tagged with this fragment's tag as the
        // source.
        mDirtyStateManager.touch(DirtyStateManager.EVENT_SHOPPING_LIST, ProductDetailsFragment.FRAGMENT_TAG);
    }

    /**
     * Chooses the layout: a regular offer always shows details, a special offer only for an
     * authenticated user, and anything else, such as a special offer while signed out, shows the
     * not-available view with the checkboxes left unset.
     */
    private void initDetails(Product product) {
        OfferType offerType = product.getOfferType();
        if (offerType == OfferType.REGULAR_OFFER) {
            initRegularOfferDetails(product);
            initButtons(product);
        } else if (offerType == OfferType.SPECIAL_OFFER && CoopAuthUtils.isAuthenticated()) {
            initSpecialOfferDetails(product);
            initButtons(product);
        } else {
            mProductNotAvailable.setVisibility(View.VISIBLE);
        }
    }

    private void initSpecialOfferDetails(Product product) {
        // The layout must be set before inflate, which replaces the stub with that layout and
        // returns its root.
        mDetailsStub.setLayoutResource(R.layout.view_special_offer_details);
        View detailsView = mDetailsStub.inflate();

        final View iconProgress = detailsView.findViewById(R.id.icon_progress);
        ImageView productIcon = (ImageView) detailsView.findViewById(R.id.icon);
        TextView priceType = (TextView) detailsView.findViewById(R.id.price_type);
        TextView price = (TextView) detailsView.findViewById(R.id.price);

        TextView regularPriceDesc = (TextView) detailsView.findViewById(R.id.regular_price_desc);
        TextView regularPrice = (TextView) detailsView.findViewById(R.id.regular_price);

        TextView savePriceDesc = (TextView) detailsView.findViewById(R.id.save_price_desc);
        TextView savePrice = (TextView) detailsView.findViewById(R.id.save_price);

        TextView quantity = (TextView) detailsView.findViewById(R.id.quantity);
        TextView title = (TextView) detailsView.findViewById(R.id.title);
        TextView priceComparison = (TextView) detailsView.findViewById(R.id.price_comparison);
        TextView description = (TextView) detailsView.findViewById(R.id.description);
        TextView quantityDesc = (TextView) detailsView.findViewById(R.id.item_quantity_desc);
        TextView quantityExpr = (TextView) detailsView.findViewById(R.id.item_quantity_expr);
        TextView freeChoice = (TextView) detailsView.findViewById(R.id.free_choice);
        TextView validPeriod = (TextView) detailsView.findViewById(R.id.valid_period);

        // Price and heading fields use the bold font, descriptive fields the regular one.
        priceType.setTypeface(FontManager.COOP_BOLD.getTypeface());
        price.setTypeface(FontManager.COOP_BOLD.getTypeface());
        regularPriceDesc.setTypeface(FontManager.COOP_BOLD.getTypeface());
        regularPrice.setTypeface(FontManager.COOP_BOLD.getTypeface());
        savePriceDesc.setTypeface(FontManager.COOP_BOLD.getTypeface());
        savePrice.setTypeface(FontManager.COOP_BOLD.getTypeface());
        quantity.setTypeface(FontManager.COOP_BOLD.getTypeface());
        title.setTypeface(FontManager.COOP_BOLD.getTypeface());
        priceComparison.setTypeface(FontManager.COOP.getTypeface());
        description.setTypeface(FontManager.COOP.getTypeface());
        quantityDesc.setTypeface(FontManager.COOP.getTypeface());
        quantityExpr.setTypeface(FontManager.COOP.getTypeface());
        freeChoice.setTypeface(FontManager.COOP.getTypeface());
        validPeriod.setTypeface(FontManager.COOP.getTypeface());

        Price specialPrice = product.getSpecialPrice();
        String specialPriceType = null;
        // The price type becomes INVISIBLE rather than GONE when the name is null or empty, so it
        // keeps its space in the layout.
        if (specialPrice != null) {
            specialPriceType = specialPrice.getName();
        }
        if (TextUtils.isEmpty(specialPriceType)) {
            priceType.setVisibility(View.INVISIBLE);
        } else {
            priceType.setVisibility(View.VISIBLE);
            priceType.setText(specialPriceType.toUpperCase(Locale.getDefault()));
        }

        // formatPrice is given the same Price reference checked above, which can be null when the
        // product has no special price.
        setTextOrHide(Price.formatPrice(specialPrice), price);

        Price normalPrice = product.getRegularPrice();
        String normalPriceType = null;
        if (normalPrice != null) {
            normalPriceType = normalPrice.getName();
        }
        setUpperTextOrHide(normalPriceType, regularPriceDesc);
        setTextOrHide(Price.formatPrice(normalPrice), regularPrice);

        Price saving = product.getSavePrice();
        // The saving name is shown in its original case, unlike the regular price name above,
        // which is uppercased.
        setTextOrHide(saving != null ? saving.getName() : null, savePriceDesc);
        setTextOrHide(Price.formatPrice(saving), savePrice);

        String quantityExpression = product.getQuantityExpression();
        // The quantity expression fills two views: uppercased in the bold quantity field and
        // unchanged in item_quantity_expr.
        setUpperTextOrHide(quantityExpression, quantity);

        setTextOrHide(product.getQuantityDescription(), quantityDesc);
        setTextOrHide(product.getQuantityExpression(), quantityExpr);

        setTextOrHide(product.getTitleClient(), title);

        String descText = product.getDescription();
        // The description is parsed as HTML so its tags render as styling; a null description
        // hides the view.
        setTextOrHide(descText != null ? Html.fromHtml(descText) : null, description);
        setTextOrHide(product.getPriceComparison(), priceComparison);


        setTextOrHide(product.getFreeChoise(), freeChoice);
        // The valid period uses setUpperText, so an empty value leaves an invisible gap instead of
        // collapsing.
        setUpperText(product.getValidPeriod(), validPeriod);

        // The big image's URL is bound to the icon while iconProgress tracks the load.
        ProductImage photo = product.getProductImage(ImageSize.BIG);
        bindIcon(photo.getUrl(), productIcon, iconProgress);
    }

    private void initRegularOfferDetails(Product product) {
        mDetailsStub.setLayoutResource(R.layout.view_regular_offer_details);
        View detailsView = mDetailsStub.inflate();

        final View iconProgress = detailsView.findViewById(R.id.icon_progress);
        ImageView icon = (ImageView) detailsView.findViewById(R.id.icon);
        TextView title = (TextView) detailsView.findViewById(R.id.title);
        TextView quantity = (TextView) detailsView.findViewById(R.id.quantity);
        TextView quantityDesc = (TextView) detailsView.findViewById(R.id.quantity_desc);
        TextView quantityExpression = (TextView) detailsView.findViewById(R.id.quantity_expres);
        TextView price = (TextView) detailsView.findViewById(R.id.price);
        TextView priceDesc = (TextView) detailsView.findViewById(R.id.save_price_desc);
        TextView freeChoice = (TextView) detailsView.findViewById(R.id.free_choice);
        TextView specialPrice = (TextView) detailsView.findViewById(R.id.special_price);
        TextView priceComparison = (TextView) detailsView.findViewById(R.id.price_comparison);
        TextView description = (TextView) detailsView.findViewById(R.id.description);
        TextView validPeriod = (TextView) detailsView.findViewById(R.id.valid_period);

        title.setTypeface(FontManager.COOP_BOLD.getTypeface());
        quantity.setTypeface(FontManager.COOP_BOLD.getTypeface());
        quantityDesc.setTypeface(FontManager.COOP.getTypeface());
        specialPrice.setTypeface(FontManager.COOP.getTypeface());
        price.setTypeface(FontManager.COOP_BOLD.getTypeface());
        priceDesc.setTypeface(FontManager.COOP_BOLD.getTypeface());
        freeChoice.setTypeface(FontManager.COOP.getTypeface());
        priceComparison.setTypeface(FontManager.COOP.getTypeface());
        description.setTypeface(FontManager.COOP.getTypeface());
        quantityExpression.setTypeface(FontManager.COOP.getTypeface());
        validPeriod.setTypeface(FontManager.COOP.getTypeface());

        // Title and quantity become INVISIBLE when empty, keeping the header's layout stable.
        setUpperText(product.getTitleClient(), title);
        setUpperText(product.getQuantityExpression(), quantity);
        // Here the special price fills the main price field, set directly without the empty check
        // used for the other fields.
        price.setText(Price.formatPrice(product.getSpecialPrice()));

        Price savePrice = product.getSavePrice();
        if (savePrice != null) {
            // Builds the saving line from name and formatted amount, e.g. name "Save" with
            // formatted amount "5.00" gives "Save 5.00"; an empty formatted amount leaves just the
            // name. Without a save price the view keeps its layout text.
            StringBuilder buffer = new StringBuilder(savePrice.getName());
            String formattedPrice = Price.formatPrice(savePrice.getAmount());
            if (!TextUtils.isEmpty(formattedPrice)) {
                buffer.append(" ");
                buffer.append(formattedPrice);
            }
            priceDesc.setText(buffer.toString());

        }

        setTextOrHide(product.getFreeChoise(), freeChoice);
        setTextOrHide(product.getQuantityDescription(), quantityDesc);
        setTextOrHide(product.getPriceComparison(), priceComparison);
        setTextOrHide(product.getQuantityExpression(), quantityExpression);

        // The special price's name is shown in its own view, hidden when empty.
        setTextOrHide(product.getSpecialPrice().getName(), specialPrice);

        String descText = product.getDescription();
        setTextOrHide(descText != null ? Html.fromHtml(descText) : null, description);

        setUpperText(product.getValidPeriod(), validPeriod);

        ProductImage photo = product.getProductImage(ImageSize.BIG);
        bindIcon(photo.getUrl(), icon, iconProgress);
    }

    private void initButtons(Product product) {
        // Favorite status is read from whether a favorites list is linked; shopping-list status
        // from a non-empty mapping collection.
        boolean isFavorite = product.getFavoritesList() != null ? true : false;
        boolean isInShoppinList = product.getShoppingListToProductMapping().size() > 0 ? true : false;

        // setChecked does not fire the click listeners, so initialising the boxes sends no toggle
        // messages.
        mAddToFavorite.setChecked(isFavorite);
        mAddToFavorite.setText(isFavorite ? R.string.remove_product_from_favorites :
                R.string.add_product_to_favorites);

        mAddToShoppingList.setChecked(isInShoppinList);
        mAddToShoppingList.setText(isInShoppinList ? R.string.remove_from_shopping_list :
                R.string.add_to_shopping_list);

    }

    /**
     * Null or empty text collapses the view with GONE; otherwise the view is shown. It accepts a
     * CharSequence so HTML Spanned text keeps its styling.
     */
    private void setTextOrHide(CharSequence text, TextView textView) {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Like setTextOrHide but uppercases with the default locale, e.g. "kg" becomes "KG".
     */
    private void setUpperTextOrHide(String text, TextView textView) {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text.toUpperCase(Locale.getDefault()));
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Differs from setUpperTextOrHide only in using INVISIBLE, so the view still takes up space
     * when empty.
     */
    private void setUpperText(String text, TextView textView) {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.INVISIBLE);
        } else {
            textView.setText(text.toUpperCase(Locale.getDefault()));
            textView.setVisibility(View.VISIBLE);
        }
    }

    private void bindIcon(String url, ImageView icon, final View progress) {
        // The image loader is looked up as a named system service on the application context, so
        // the application must provide it under this name.
        ImageLoader imageLoader = (ImageLoader) getActivity().getApplicationContext()
                .getSystemService("com.google.android.imageloader");

        // Both callbacks hide the spinner, whether the image arrives or fails.
        ImageLoader.BindResult bindResult = imageLoader.bind(icon, url,
                new ImageLoader.Callback() {
                    @Override
                    public void onImageLoaded(ImageView view, String url) {
                        progress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onImageError(ImageView view, String url, Throwable error) {
                        progress.setVisibility(View.GONE);
                    }
                });

        // For LOADING or ERROR results the spinner is shown; any other result leaves the
        // visibility from the layout unchanged.
        if (bindResult == ImageLoader.BindResult.ERROR || bindResult == ImageLoader.BindResult.LOADING) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Async handler
     */
    private static class WorkerHandler extends BaseWorkerHandler {

        public WorkerHandler(Looper looper) {
            super(looper, 1, MSG_TOGGLE_SHOPPING_LIST);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the worker thread; each toggle is followed by tryQuit(false), and unknown
            // message codes are ignored.
            switch (msg.what) {
                case MSG_TOGGLE_FAVORITE:
                    toggleFavorite((Product) msg.obj);
                    tryQuit(false);
                    break;
                case MSG_TOGGLE_SHOPPING_LIST:
                    toggleShoppingList((Product) msg.obj);
                    tryQuit(false);
                    break;

                default:
                    break;
            }
        }

        private void toggleFavorite(Product product) {
            // The database helper comes from the application singleton because this static class
            // has no access to the fragment's fields.
            DatabaseHelper dbHelper = CoopApplication.getInstance().getDatabaseHelper();
            try {
                ProductDao productDao = (ProductDao) dbHelper.getDao(Product.class);
                // The direction depends on the product's isFavorite value when the message is
                // handled, not on the checkbox.
                if (product.isFavorite()) {
                    productDao.removeFromFavorites(product);
                } else {
                    productDao.addToFavorites(product);
                }
            } catch (SQLException e) {
                // Failures are only logged; the checkbox keeps the label set on click.
                LogWrapper.e(LOG_TAG, "Unable to change favorite status of given product.", e);
            }
        }

        private void toggleShoppingList(Product product) {
            DatabaseHelper dbHelper = CoopApplication.getInstance().getDatabaseHelper();
            try {
                ProductDao productDao = (ProductDao) dbHelper.getDao(Product.class);
                if (product.isInShoppingList()) {
                    productDao.removeFromShoppingList(product);
                } else {
                    // needToBuy is set to 1 on the shared product before addToShoppingList
                    // receives it.
                    product.setNeedToBuy(1);
                    productDao.addToShoppingList(product);
                }
            } catch (SQLException e) {
                // Only logged, as with favorites; the checkbox is left as clicked.
                LogWrapper.e(LOG_TAG, "Unable to change add/remove product to/from shopping list.", e);
            }
        }

    }
}
