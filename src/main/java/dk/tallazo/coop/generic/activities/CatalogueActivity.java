/*
 * Shows a catalogue web page in a WebView and turns certain page navigations and jQuery AJAX calls
 * into native shopping-list actions. onCreate reads the URL extra, sets up the loading and failure
 * fragments and loads the page. The WebViewClient swaps those fragments on error or finish and,
 * after a successful load, injects a script that forwards each AJAX request's settings to the
 * NinjaInjector bridge. The bridge acts only while mBridgeAllowed is true, which the client
 * recomputes per page from the host check. Add requests either start a background job directly or
 * show a confirmation dialog whose Add button starts a job that writes through the shopping-list
 * DAO.
 */
package dk.tallazo.coop.generic.activities;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.data.CatalogueOffer;
import dk.tallazo.coop.generic.data.ShoppingListItem;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.db.ShoppingListChild;
import dk.tallazo.coop.generic.db.dao.ShoppingListItemDao;
import dk.tallazo.coop.generic.gcm.NotificationUtil;
import dk.tallazo.coop.generic.ui.fragment.AlertDialogFragment;
import dk.tallazo.coop.generic.ui.fragment.CatalogueLoadingFragment;
import dk.tallazo.coop.generic.ui.fragment.ConnectionFailureFragment;
import dk.tallazo.coop.generic.ui.generic.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so onClick can handle the try-again button of the failure view.
 */
@SuppressWarnings("javadoc")
public class CatalogueActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Intent extra holding the catalogue URL; onCreate throws if it is missing or empty.
     */
    public static final String EXTRA_CATALOGUE_URL = "catalogue_url";
    /**
     * Boolean intent extra; when true, onCreate resets the unread general-alert count and cancels
     * the general notification.
     */
    public static final String EXTRA_RESET_BADGE = "reset_catalogue_badge";
    /**
     * Optional title for the loading fragment; without it the generic loading text is used.
     */
    public static final String EXTRA_NEXT_CATALOGUE_NAME
            = "next_catalogue_name";

    /**
     * Scheme of callback URLs whose authority carries an offer as JSON, handled in
     * shouldOverrideUrlLoading.
     */
    private static final String CATALOGUE_CALLBACK_SCHEME =
            "ipapershop";

    /**
     * Fragment tag under which the add-to-shopping-list confirmation dialog is shown.
     */
    private static final String CONFIRMATION_DIALOG =
            "confirmation_dialog";

    /**
     * Logger tag.
     */
    static final String LOG_TAG = CatalogueActivity.class.getSimpleName();
    /**
     * Instance of Webview used to display current catalogue.
     */
    private WebView mWebView;

    /**
     * Fragment to show while catalogue is loading.
     */
    private Fragment mCatalogueLoadingFragment;

    /**
     * Fragment to show in case something went wrong and catalogue failed to
     * load.
     */
    private Fragment mConnectionFailureFragment;

    /**
     * Store currently displayed catalogue Url.
     */
    private String mCatalogueUrl;

    /**
     * Fragment manager to manipulate dialog display.
     */
    private FragmentManager mFragmentManager;

    /**
     * Error state flag.
     */
    private boolean mErrorState;

    /**
     * Whether the page currently loading belongs to the catalogue site.
     */
    private volatile boolean mBridgeAllowed;

    /**
     * Check whether the given url belongs to the catalogue site.
     */
    private boolean isCatalogueHost(final String url) {
        // Hosts are compared case-insensitively against both the current catalogue URL and the
        // this-week catalogue resource URL. A URL without a host, such as a javascript: or about:
        // URL, gives null here and counts as not catalogue.
        final String host = Uri.parse(url).getHost();
        return host != null
                && (host.equalsIgnoreCase(Uri.parse(mCatalogueUrl).getHost())
                || host.equalsIgnoreCase(Uri.parse(getString(
                        R.string.this_week_catalogue_url)).getHost()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalogue);
        AnalyticLogUtils.getInstance().trackScreen(this.getClass()
                .getSimpleName());
        ActionBar actionBar = getSupportActionBar();
        // Show the Up button in the action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // extract catalogue url
        Intent intent = getIntent();
        final boolean resetBadge = intent.getBooleanExtra(
                EXTRA_RESET_BADGE, false);
        // When the extra is true, the unread counter is cleared and the posted general
        // notification removed, so the stored count and the notification tray agree.
        if (resetBadge) {
            NotificationUtil.resetUnreadGeneralAlerts(
                    getApplicationContext());
            NotificationManager notificationManager
                    = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(R.id.notification_id_general);
        }
        mCatalogueUrl = intent.getStringExtra(EXTRA_CATALOGUE_URL);
        // A missing or empty URL fails fast instead of leaving an empty WebView.
        if (TextUtils.isEmpty(mCatalogueUrl)) {
            throw new IllegalStateException(
                    "Catalogue URL is not provided.");
        }
        getMemberInfoAsync();

        mFragmentManager = getSupportFragmentManager();

        mConnectionFailureFragment =
                ConnectionFailureFragment.newInstance(
                        getString(R.string.internet_connection_failure),
                        getString(R.string.section_requires_internet));

        // check if there is an extra indicating next catalogue name
        String title = intent.getStringExtra(
                EXTRA_NEXT_CATALOGUE_NAME);
        // if not use generic title
        if (title == null) {
            title = getString(R.string.catalogue_loading_text);
        }

        mCatalogueLoadingFragment =
                CatalogueLoadingFragment.newInstance(title);

        // Both fragments are added in one transaction with the failure view hidden, so the loading
        // view shows first; onReceivedError and onClick later swap which one is visible.
        mFragmentManager
                .beginTransaction()
                .add(R.id.connection_failure, mConnectionFailureFragment)
                .add(R.id.catalogue_loading, mCatalogueLoadingFragment)
                .hide(mConnectionFailureFragment)
                .commit();

        // initWebView must run before these settings calls because it assigns mWebView.
        initWebView();
        mWebView.getSettings().setUserAgentString(
                getString(R.string.header_user_agent));
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);

        // The header map is empty, so the page loads with no extra headers beyond the user agent
        // set above.
        Map<String, String> headers = new HashMap<String, String>();
        mWebView.loadUrl(mCatalogueUrl, headers);

        // Logs an analytics event named after this class, with no parameters.
        FlurryAgent.logEvent(LOG_TAG, null);

    }

    /**
     * Initialise webview.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        mWebView = (WebView) findViewById(R.id.catalogue_webview);
        WebSettings webSettings = mWebView.getSettings();

        // JavaScript must be on both for the catalogue page and for the injected AJAX hook.
        webSettings.setJavaScriptEnabled(true);

        webSettings.setPluginState(WebSettings.PluginState.ON);

        webSettings.setBuiltInZoomControls(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // The custom client handles callbacks, errors and the script injection; the chrome client
        // is a plain WebChromeClient.
        mWebView.setWebViewClient(new WebViewClientExtension());
        mWebView.setWebChromeClient(new WebChromeClient());

        // Exposes the bridge to page scripts under the name the injected script calls; methods of
        // a JavaScript interface run on a WebView background thread, not the UI thread.
        mWebView.addJavascriptInterface(new NinjaInjector(), "NinjaInjector");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the WebView history from the bundle; mWebView exists here because onCreate has
        // already run.
        mWebView.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves WebView history into the same bundle before the base class adds its own state.
        mWebView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Simple Webview client extension to propagate errors to user.
     */
    protected final class WebViewClientExtension extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view,
                final String url) {
            // Checks run in order: a shopping-list URL opens the native list, the callback scheme
            // becomes a confirmation dialog, anything else loads normally. Returning true stops
            // the WebView from navigating.
            Uri uri = Uri.parse(url);


            Log.i(LOG_TAG, "Callback received : " + url);
            // Matches anywhere in the URL string, so any path or query containing
            // shoppinglist/show opens the native list.
            if (uri.toString().indexOf("shoppinglist/show") != -1) {

                Intent intent = new Intent(getApplicationContext(),
                        ShoppingListActivity.class);
                startActivity(intent);
                return true;
            }
            // Only this exact URL, trailing slash included, matches.
            if (uri.toString().equals("http://openmyshoppinglist/")) {
                Intent intent = new Intent(getApplicationContext(),
                        ShoppingListActivity.class);
                startActivity(intent);
                return true;
            }
            if (uri.getScheme().equals(CATALOGUE_CALLBACK_SCHEME)) {
                // This is a call to a method to add an offer to the shopping
                // list.
                // Open it up and show the dialog
                LogWrapper.i(LOG_TAG, "Callback received : " + uri);
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation().create();
                // Only fields marked @Expose in CatalogueOffer are filled from the JSON in the URL
                // authority.
                CatalogueOffer offer = gson.fromJson(uri.getAuthority(),
                        CatalogueOffer.class);
                showConfirmation(offer);
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(final WebView view,
                final int errorCode, final String description,
                final String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any load error shows the failure view, hides the loading view and sets mErrorState,
            // so onPageFinished neither hides the loading fragment nor injects the hook until
            // try-again clears the flag.
            mFragmentManager
                    .beginTransaction()
                    .show(mConnectionFailureFragment)
                    .hide(mCatalogueLoadingFragment)
                    .commit();

            mErrorState = true;
        }

        @Override
        public void onPageStarted(final WebView view, final String url,
                final Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Bridge access is decided again at each navigation start, so while a page from
            // another host loads, proxy returns without acting.
            mBridgeAllowed = isCatalogueHost(url);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            // The hook below goes into this page, so the bridge follows its host too.
            mBridgeAllowed = isCatalogueHost(url);
            // The fragment change and the hook both need no error since the last retry, a live
            // activity and a resumed loading fragment.
            if (!mErrorState && !isFinishing()
                    && mCatalogueLoadingFragment.isResumed()) {
                // After hiding the loading view, a script sets a jQuery ajaxSetup beforeSend
                // handler, so each later $.ajax request of the page passes its settings as JSON to
                // NinjaInjector.proxy before it is sent. The page must have jQuery loaded as $ for
                // this to take effect.
                mFragmentManager.beginTransaction()
                        .hide(mCatalogueLoadingFragment)
                        .commit();
                //inject javascript to capture shoppinglist calls
                mWebView.loadUrl(
                        "javascript:(function() { "
                                + " $.ajaxSetup({ " +
                                "beforeSend: function(xhr, settings) {"
                                + " NinjaInjector.proxy(JSON.stringify(settings))"
                                + " } });"
                                + " })()"
                );

            }
        }
    }
    /**
     * Bridge object called from page JavaScript with jQuery AJAX settings. It keeps the last
     * fetched product list between calls, so an addupdateline request can be matched to products
     * from an earlier getproducts request.
     */
    class NinjaInjector {
         /**
          * Set by the getproducts branch and read by addupdateline; null until a getproducts fetch
          * succeeds, and set back to null if a later fetch fails.
          */
         JSONArray products;
      
        @JavascriptInterface
        public void proxy(String payload) {
            Log.i(LOG_TAG, "proxy: " + payload);
            // Calls are dropped while the current page is not on a catalogue host.
            if (!mBridgeAllowed) {
                return;
            }
            // A payload mentioning /shoppinglist/show only opens the shopping list. Other payloads
            // are parsed as settings JSON with url and data fields; a missing field throws
            // JSONException, which is only logged.
            if (payload.indexOf("/shoppinglist/show") != -1) {
                Intent intent = new Intent(getApplicationContext(),
                        ShoppingListActivity.class);
                startActivity(intent);

            } else {
                try {
                    JSONObject o = new JSONObject(payload);
                    String url = o.getString("url");
                    String data = o.getString("data");
                    // The decoded copy is used only for logging; the branches below parse the raw,
                    // still-encoded data.
                    String data2 = URLDecoder.decode(data, "UTF-8");
                    Log.i(LOG_TAG, "getproducts: " + data2);

                    // The form data must hold modifier, name, price and id; e.g.
                    // modifier=1&name=Milk&price=9.95&id=42 starts a job that adds one Milk at
                    // 9.95, while modifier -1 or 0 lowers or removes the entry with that name. A
                    // missing or non-numeric modifier or price throws out of proxy, since only
                    // JSON and encoding errors are caught.
                    if (url.indexOf("/shoppinglist/add") != -1) {
                        Map<String, String> v = parseQueryString(data);
                        int modifier = Integer.parseInt(v.get("modifier"));
                        CatalogueOffer offer = new CatalogueOffer();
                        offer.setCount(1);
                        offer.setDescription("desc");
                        offer.setName(v.get("name"));
                        offer.setPrice(Double.parseDouble(v.get("price")));
                        offer.setProductId(v.get("id"));
                        ManageShoppingListJob c = new ManageShoppingListJob(offer, modifier);
                        c.start();

                    } else if (url.startsWith("/catalog/getproducts")) {
                        Log.i(LOG_TAG, "getproducts: " + data2);

                        // Posts the same form data to the this-week catalogue base URL plus the
                        // request path and keeps the JSON array reply for the next addupdateline
                        // call.
                        products = doRequest(getString(R.string.this_week_catalogue_url)+url, data);
                        Log.i(LOG_TAG, "getproducts: " + products);

                        //get products into this object. 
                    } else if (url.startsWith("/catalog/addupdateline")) {
                        Log.i(LOG_TAG, "addupdateline: " + data2);

                        // Without an earlier product list no dialog is shown.
                        if (products != null) {

                            Map<String, String> v = parseQueryString(data);

                            // Each product in the cached list gets its own confirmation dialog.
                            // With one product the count is 1; otherwise it comes from
                            // items[i][count], where 0 skips the product and a missing or
                            // non-numeric value falls back to 1. E.g.
                            // items[0][count]=2&items[1][count]=0 gives one dialog, for product 0
                            // with count 2.
                            for (int i = 0; i < products.length(); i++) {
                                JSONObject o1 = products.getJSONObject(i);
                                CatalogueOffer offer = new CatalogueOffer();
                                if (products.length() == 1) {
                                    offer.setCount(1);
                                } else {
                                    try {

                                        int c = Integer.parseInt(v.get(
                                                "items[" + i + "][count]"));
                                        if (c == 0) {
                                            continue;
                                        }
                                        offer.setCount(c);
                                    } catch (NumberFormatException e) {
                                        offer.setCount(1);
                                    }
                                }
                                offer.setDescription("desc");
                                offer.setName(o1.getString("name"));
                                // The reply's integer price is divided by 100, e.g. 1995 becomes
                                // 19.95.
                                offer.setPrice(o1.getInt("price") / (double) 100);
                                offer.setProductId(o1.getInt("id") + "");
                                showConfirmation(offer);
                            }

                        }

                    }
                } catch (JSONException e) {
                    Log.i(LOG_TAG, "eerr " + e.getMessage());

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Splits on & and then on =, keeping only pairs that split into exactly two parts; both
         * sides are URL-decoded and a repeated key keeps its last value. E.g. a=1&b=&c=x=y gives
         * only {a=1}, since b= splits into one part and c=x=y into three.
         */
        Map<String, String> parseQueryString(String s) {
            String[] kvs = s.split("&");
            Map<String, String> kv = new HashMap<String, String>();
            for (int i = 0; i < kvs.length; i++) {
                String s1 = kvs[i];
                String[] kvI = s1.split("=");
                if (kvI.length == 2) {
                    try {
                        kv.put(URLDecoder.decode(kvI[0], "UTF-8"),
                                URLDecoder.decode(kvI[1], "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }
            }
            return kv;
        }

        /**
         * POSTs the data as a form body and parses the whole reply as a JSON array. Any I/O,
         * protocol or JSON failure is printed and yields null, and the connection is disconnected
         * whenever it was opened.
         */
        JSONArray doRequest(String urlString, String data) {
            URL urlObj;
            HttpURLConnection urlConnection = null;
            try {
                urlObj = new URL(urlString);
                urlConnection = (HttpURLConnection) urlObj.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Content-Length counts bytes in the platform default charset, while writeBytes
                // below sends only the low byte of each char; the two agree for ASCII data such as
                // URL-encoded form text.
                urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));
                urlConnection.setRequestProperty("Content-Language", "en-US");

                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                try {
                    wr.writeBytes(data);
                    wr.flush();
                } finally {
                    wr.close();
                }

                // The reply is read only after the body is written, and the stream is closed even
                // when JSON parsing fails.
                InputStream is = urlConnection.getInputStream();
                try {
                    JSONArray json = new JSONArray(readFully(is, "UTF-8"));
                    return json;
                } finally {
                    is.close();
                }
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }


            return null;
        }


        /**
         * Reads the stream to its end and decodes all bytes with the named charset.
         */
        public String readFully(InputStream is, String encoding)
                throws IOException {
            return new String(readFully(is), encoding);
        }

        private byte[] readFully(InputStream is)
                throws IOException {
            // Copies in 1024-byte chunks until read returns -1, so the whole reply is held in
            // memory.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length = 0;
            while ((length = is.read(buffer)) != -1) {
                baos.write(buffer, 0, length);
            }
            return baos.toByteArray();
        }

    }


    @Override
    public void onBackPressed() {
        // Back moves through WebView history only while the failure view is hidden; on the failure
        // screen, or with no history, it leaves the activity.
        if (mConnectionFailureFragment.isHidden()
                && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Up returns to the activity the application names as the offer front, regardless of how
        // this one was opened.
        case android.R.id.home:
            // This ID represents the Home or Up button. Use NavUtils to
            // navigate up one level in the application structure.
            NavUtils.navigateUpTo(
                    this,
                    new Intent(getApplicationContext(),
                            CoopApplication.getInstance()
                                    .getOfferFrontActivity()));
            return true;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        // Try again blanks the WebView, shows the loading view, reloads the catalogue URL and
        // clears mErrorState, so the next onPageFinished can hide the loading view and inject the
        // hook.
        case R.id.button_try_again:
            mWebView.clearView();
            mFragmentManager
                    .beginTransaction()
                    .hide(mConnectionFailureFragment)
                    .show(mCatalogueLoadingFragment)
                    .commit();
            mWebView.loadUrl(mCatalogueUrl);
            mErrorState = false;
            break;
        default:
            break;
        }
    }

    private void showConfirmation(final CatalogueOffer offer) {
        // Builds a dialog whose Add button starts an AddToShoppingListJob for the offer; Cancel
        // has no listener, and the body text is filled in when the dialog view attaches.
        AlertDialogFragment.DialogBuilder dialogBuilder = new AlertDialogFragment.DialogBuilder(
                getApplicationContext());
        final NumberFormat nf = CoopApplication.getInstance()
                .getNumberFormat();
        dialogBuilder.setTitle(R.string.catalogue_offer_confirmation_title)
                .setBodyLayoutId(R.layout.view_dialog_message)
                .setPositiveButton(R.string.btn_add,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                new AddToShoppingListJob(offer)
                                        .start();
                            }
                        })
                .setNegativeButton(R.string.btn_cancel, null);
        final AlertDialogFragment.OnDialogAttached listener =
                new AlertDialogFragment.OnDialogAttached() {
                    @Override
                    public void onAttach(final View v) {
                        TextView tv = (TextView) v;
                        final Typeface font =
                                FontManager.MAIN.getTypeface();
                        tv.setTypeface(font);
                        final double price = offer.getPrice();
                        String text = offer.getName();
                        // Name and formatted price appear only for a positive price; a price of 0
                        // or less shows the name alone.
                        if (price > 0) {
                            text = getString(
                                    R.string.catalogue_offer_confirmation_body,
                                    offer.getName(),
                                    nf.format(price));
                        }
                        tv.setText(text);

                    }
                };
        dialogBuilder.setDialogAttachedListener(listener);
        AlertDialogFragment confirmation = dialogBuilder.build();
        confirmation.show(getSupportFragmentManager(),
                CONFIRMATION_DIALOG);
    }

    /**
     * Background thread that stores one offer as a catalogue-offer shopping-list item, keeping the
     * database write off the calling thread.
     */
    private static class AddToShoppingListJob extends Thread {

        private final CatalogueOffer mOffer;

        private final NumberFormat mNumberFormat;

        public AddToShoppingListJob(final CatalogueOffer offer) {
            super();
            mOffer = offer;
            CoopApplication app = CoopApplication.getInstance();
            // The shared formatter is cloned before changing it, so requiring two fraction digits
            // here leaves the application's instance as it was; e.g. a price of 10 is stored with
            // two decimals.
            mNumberFormat = (NumberFormat) app.getNumberFormat().clone();
            mNumberFormat.setMinimumFractionDigits(2);
        }

        @Override
        public void run() {
            final DatabaseHelper dbHelper = CoopApplication.getInstance()
                    .getDatabaseHelper();
            try {
                final ShoppingListItemDao shoppingListItemDao =
                        dbHelper.getDao(ShoppingListItem.class);
                ShoppingListItem shoppingListItem = new ShoppingListItem();
                shoppingListItem.setItemType(ShoppingListChild.ItemType.CATALOG_OFFER);
                shoppingListItem.setTitle(mOffer.getName());
                shoppingListItem.setPrice(mNumberFormat
                        .format(mOffer.getPrice()));
                shoppingListItem.setNeedToBuy(mOffer.getCount());
                shoppingListItemDao
                        .addToShoppingList(shoppingListItem);
            } catch (SQLException e) {
                // A database failure is only logged; the user gets no feedback.
                LogWrapper.e(LOG_TAG,
                        "Unable to save ingredients to shopping list", e);
            }
        }

    }

    /**
     * Background thread that applies a page modifier to the shopping list: -1 lowers the quantity
     * of the first item whose TITLE equals the offer name, 0 removes that item, 1 adds a new item
     * the way AddToShoppingListJob does. Any other value changes nothing.
     */
    private static class ManageShoppingListJob extends Thread {

        private final CatalogueOffer mOffer;
        private int mod; //-1 = decrease by 1, 0 = remove, 1 = add to shopping list
        private final NumberFormat mNumberFormat;

        public ManageShoppingListJob(final CatalogueOffer offer, int mod) {
            super();
            mOffer = offer;
            this.mod = mod;
            CoopApplication app = CoopApplication.getInstance();
            mNumberFormat = (NumberFormat) app.getNumberFormat().clone();
            mNumberFormat.setMinimumFractionDigits(2);
        }

        @Override
        public void run() {
            final DatabaseHelper dbHelper = CoopApplication.getInstance()
                    .getDatabaseHelper();
            try {
                final ShoppingListItemDao shoppingListItemDao =
                        dbHelper.getDao(ShoppingListItem.class);
                ShoppingListItem shoppingListItem;
                switch (mod) {
                    case -1:
                        // Items are matched by title alone; the first row with an equal TITLE is
                        // the one changed, and no match means nothing happens.
                        shoppingListItem = shoppingListItemDao.queryForFirst(
                                shoppingListItemDao.queryBuilder()
                                        .where().eq("TITLE", mOffer.getName())
                                        .prepare());
                        if (shoppingListItem != null) {
                            // E.g. a need-to-buy of 3 becomes 2 and is saved through
                            // addToShoppingList; at exactly 1 the item is removed instead.
                            if (shoppingListItem.getNeedToBuy() == 1) {
                                shoppingListItemDao.removeFromShoppingList(shoppingListItem);
                            } else {
                                shoppingListItem.setNeedToBuy(shoppingListItem.getNeedToBuy() - 1);
                                shoppingListItemDao.addToShoppingList(shoppingListItem);
                            }
                        }
                        break;
                    case 0:
                        shoppingListItem = shoppingListItemDao.queryForFirst(
                                shoppingListItemDao.queryBuilder()
                                        .where().eq("TITLE", mOffer.getName())
                                        .prepare());
                        if (shoppingListItem != null) {
                            shoppingListItemDao.removeFromShoppingList(shoppingListItem);
                        }
                        break;
                    case 1:
                        shoppingListItem = new ShoppingListItem();
                        shoppingListItem.setItemType(ShoppingListChild.ItemType.CATALOG_OFFER);
                        shoppingListItem.setTitle(mOffer.getName());
                        shoppingListItem.setPrice(mNumberFormat
                                .format(mOffer.getPrice()));
                        shoppingListItem.setNeedToBuy(mOffer.getCount());
                        shoppingListItemDao
                                .addToShoppingList(shoppingListItem);
                        break;
                }
            } catch (SQLException e) {
                LogWrapper.e(LOG_TAG,
                        "Unable to save ingredients to shopping list", e);
            }
        }

    }
}
