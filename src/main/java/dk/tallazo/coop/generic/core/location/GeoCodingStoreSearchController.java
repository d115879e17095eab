/*
 * Turns a free-text search into a list of nearby stores in two loader stages. First a geocoding
 * loader resolves the text into candidate addresses, then a store loader queries stores around the
 * chosen coordinates. requestStoreForLocation starts the chain, and GeoCodingLoaderCallback stores
 * the candidates in mGeoCodingResults before posting deliverResultFromGeoCoder to the main looper.
 * That method either takes the single candidate or shows a dialog whose list sets mAddress, and
 * the OK button then starts the store loader. Results, failures and cancellations reach the caller
 * only through OnStoreSearchListener, and the saved candidates let a request after recreation skip
 * geocoding.
 */
package dk.tallazo.coop.generic.core.location;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.async.BaseAsyncTaskLoader;
import dk.tallazo.coop.generic.core.remote.ServerCommunicator;
import dk.tallazo.coop.generic.core.remote.request.GetRequestBuilder;
import dk.tallazo.coop.generic.core.remote.request.RequestBuilder;
import dk.tallazo.coop.generic.core.remote.response.GeoCoderResponse;
import dk.tallazo.coop.generic.data.GeoCoderResult;
import dk.tallazo.coop.generic.data.Geometry;
import dk.tallazo.coop.generic.data.Location;
import dk.tallazo.coop.generic.data.loader.FindStoreLoader;
import dk.tallazo.coop.generic.data.store.Store;
import dk.tallazo.coop.generic.ui.fragment.AlertDialogFragment;
import dk.tallazo.coop.generic.ui.util.ViewUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements DialogInterface so the dialog builder can report a cancel through this controller,
 * which forwards it as onDialogCancel.
 */
public class GeoCodingStoreSearchController implements LoaderManager.LoaderCallbacks<List<Store>>, DialogInterface {
    private static final String LOG_TAG = GeoCodingStoreSearchController.class.getName();

    private static final String KEY_LOCATION = "location";
    private static final String KEY_GEO_CODER_RESULT = "geo_coder_result";
    private static final String MULTIPLE_ADDRESS_FRAGMENT_DIALOG_TAG = "multiple_address_dialog";

    /**
     * The application context is kept rather than the passed one, so the controller holds no
     * reference to an activity.
     */
    private final Context mContext;
    /**
     * Null until geocoding finishes or a bundle is restored. A non-empty list is reused by
     * requestStoreForLocation, and the list is cleared after a failed store search so the next
     * request geocodes again.
     */
    private List<GeoCoderResult> mGeoCodingResults;
    private LoaderManager mLoaderManager;
    /**
     * The candidate whose coordinates and formatted address drive the store search; null until one
     * is picked by list click or by deliverResultFromGeoCoder.
     */
    private GeoCoderResult mAddress;
    private OnStoreSearchListener mOnStoreSearchListener;
    private FragmentManager mFragmentManager;
    /**
     * Bound to the main looper so posted work runs on the UI thread whatever thread creates the
     * controller.
     */
    private Handler mUiHandler;

    public GeoCodingStoreSearchController(
            final Context context, final LoaderManager loaderManager, FragmentManager fragmentManager) {
        mContext = context.getApplicationContext();
        mLoaderManager = loaderManager;
        mFragmentManager = fragmentManager;
        mUiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void cancel() {
        if (mOnStoreSearchListener != null) {
            mOnStoreSearchListener.onDialogCancel();
        }
    }

    @Override
    public void dismiss() {
        // empty for the moment
    }

    @Override
    public Loader<List<Store>> onCreateLoader(int id, Bundle args) {
        // args must carry a Location under KEY_LOCATION, which is how putLocationToBundle builds
        // them before every restart of this loader.
        Location location = args.getParcelable(KEY_LOCATION);
        String url;
        // The loader id chooses the endpoint: id 10 uses the all-shops URL and any other id the
        // open-shops URL.
        if (id == 10) {
            url = mContext.getString(R.string.find_shops_list_url);
        } else {
            url = mContext.getString(R.string.find_open_shops_list_url);
        }
        return new FindStoreLoader(mContext,
                url, location.getLatitude(), location.getLongitude(),
                mContext.getString(R.string.store_search_radius), 10);
    }

    @Override
    public void onLoadFinished(Loader<List<Store>> loader, List<Store> data) {
        // The cast requires every loader created here to extend BaseAsyncTaskLoader so its load
        // exception can be read.
        BaseAsyncTaskLoader<List<Store>> baseAsyncTaskLoader = ((BaseAsyncTaskLoader<List<Store>>) loader);

        // A null or empty store list counts as a failure too; in that case getLoadException is
        // null, so listeners must accept a null exception.
        if (baseAsyncTaskLoader.getLoadException() != null || data == null || data.isEmpty()) {
            mGeoCodingResults.clear();
            if (mOnStoreSearchListener != null) {
                mOnStoreSearchListener.onException(baseAsyncTaskLoader.getLoadException());
            }
        } else {
            if (mOnStoreSearchListener != null) {
                // Reports the stores together with the formatted address of the candidate that
                // started this search.
                mOnStoreSearchListener.onStoreSearchResult(data, mAddress.getFormattedAddress());
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Store>> loader) {
    }

    /**
     * id is the store loader id, carried through geocoding and the dialog to onCreateLoader.
     * Cached candidates skip the geocoding stage, while a null or empty cache triggers it.
     */
    public void requestStoreForLocation(final int id, String search) {
        if (mGeoCodingResults == null || mGeoCodingResults.isEmpty()) {
            Bundle bundle = new Bundle();
            // The raw search text is inserted into the store_search_geocoding format string before
            // it is geocoded.
            bundle.putString(GeoCodingLoaderCallback.KEY_SEARCH,
                    mContext.getString(R.string.store_search_geocoding, search));
            // restartLoader discards any running geocoding load under the same id, so only the
            // latest search delivers candidates.
            mLoaderManager.restartLoader(GeoCodingLoaderCallback.REMOTE_GEO_CODING_LOADER_ID,
                    bundle, new GeoCodingLoaderCallback(mContext, id));
        } else {
            deliverResultFromGeoCoder(id);
        }
    }

    public void setOnStoreSearchListener(OnStoreSearchListener onStoreSearchListener) {
        mOnStoreSearchListener = onStoreSearchListener;
    }

    public void removeOnStoreSearchListener() {
        mOnStoreSearchListener = null;
    }

    /**
     * Requires mAddress to be non-null; callers set or check it first.
     */
    private Bundle putLocationToBundle() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_LOCATION, mAddress.getGeometry().getLocation());
        return bundle;
    }

    public void saveResultToBundle(Bundle outState) {
        if (mGeoCodingResults != null) {
            // Copied into an ArrayList of Parcelable because putParcelableArrayList takes only
            // that type.
            outState.putParcelableArrayList(KEY_GEO_CODER_RESULT, new ArrayList<Parcelable>(mGeoCodingResults));
        }
    }

    public void restoreResultFromBundle(Bundle savedInstanceState) {
        // Leaves the cache null when the bundle has no saved results, so the next request
        // geocodes.
        mGeoCodingResults = savedInstanceState.getParcelableArrayList(KEY_GEO_CODER_RESULT);
    }

    /**
     * True only after geocoding produced, or a failed store search left, an empty list; null
     * returns false.
     */
    public boolean isGeoCodingResultEmpty() {
        return mGeoCodingResults != null && mGeoCodingResults.isEmpty();
    }

    /**
     * Receives the candidate addresses and hands the store loader id on to
     * deliverResultFromGeoCoder.
     */
    private class GeoCodingLoaderCallback implements LoaderManager.LoaderCallbacks<List<GeoCoderResult>> {
        static final String KEY_SEARCH = "search";
        static final int REMOTE_GEO_CODING_LOADER_ID = 1000;
        private final int mLoaderIdToProceed;
        private final Context mContext;

        public GeoCodingLoaderCallback(Context context, final int loaderIdToProceed) {
            mContext = context;
            mLoaderIdToProceed = loaderIdToProceed;
        }

        @Override
        public Loader<List<GeoCoderResult>> onCreateLoader(int id, Bundle args) {
            return new GeoCodingLoader(mContext, args.getString(KEY_SEARCH));
        }

        @Override
        public void onLoadFinished(
                Loader<List<GeoCoderResult>> loader,
                List<GeoCoderResult> data) {
            BaseAsyncTaskLoader<List<GeoCoderResult>> baseAsyncTaskLoader = ((BaseAsyncTaskLoader<List<GeoCoderResult>>) loader);
            // The list is stored before it is checked. Any exception, null or empty result is
            // reported as a not-found message rather than the original exception.
            mGeoCodingResults = data;

            if (baseAsyncTaskLoader.getLoadException() != null || mGeoCodingResults == null
                    || mGeoCodingResults.isEmpty()) {
                if (mOnStoreSearchListener != null) {
                    mOnStoreSearchListener.onException(
                            new IllegalStateException(mContext.getString(R.string.store_search_not_found)));
                }
                return;
            }
            // Deferring to the main handler lets the dialog transaction and the next restartLoader
            // run outside this loader callback, where fragment transactions are not allowed.
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliverResultFromGeoCoder(mLoaderIdToProceed);
                }
            });
        }

        @Override
        public void onLoaderReset(Loader<List<GeoCoderResult>> loader) {
        }
    }

    /**
     * Runs when OK is pressed. It starts the store search with the chosen candidate, or treats the
     * press as a cancel when nothing has been selected.
     */
    private class PositiveButtonCallback implements View.OnClickListener {
        private final int mLoaderId;

        public PositiveButtonCallback(final int loaderId) {
            mLoaderId = loaderId;
        }

        @Override
        public void onClick(View v) {
            // if the address is chosen restart the loader for find store otherwise
            // we do not have to go any further with the query.
            if (mAddress != null) {
                mLoaderManager.restartLoader(mLoaderId, putLocationToBundle(), GeoCodingStoreSearchController.this);
            } else if (mOnStoreSearchListener != null) {
                mOnStoreSearchListener.onDialogCancel();
            }
        }
    }

    /**
     * Callbacks to the caller; none of them is invoked once removeOnStoreSearchListener has
     * cleared the reference.
     */
    public interface OnStoreSearchListener {
        void onStoreSearchResult(List<Store> loaderResult, String address);

        void onException(Exception exception);

        void onDialogCancel();
    }

    /**
     * Builds the list of formatted addresses as a single-choice list. A tap only records the
     * candidate in mAddress, and the search starts when OK is pressed.
     */
    private void initRadioGroup(ListView listView, final List<GeoCoderResult> geoCodingResults) {
        String[] addresses = new String[geoCodingResults.size()];

        for (int i = 0; i < geoCodingResults.size(); i++) {
            addresses[i] = geoCodingResults.get(i).getFormattedAddress();
        }

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new RadioItemsAdapter(mContext, addresses));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAddress = geoCodingResults.get(position);
            }
        });
    }

    /**
     * A dialog already shown under the tag is reused instead of opening a second one. Both button
     * listeners and the attach listener are set on new and found dialogs alike, so either one is
     * wired to this controller.
     */
    private void showAlertDialog(final int id, final List<GeoCoderResult> result) {
        AlertDialogFragment alertDialog =
                (AlertDialogFragment) mFragmentManager.findFragmentByTag(MULTIPLE_ADDRESS_FRAGMENT_DIALOG_TAG);

        if (alertDialog == null) {
            AlertDialogFragment.DialogBuilder dialogBuilder = new AlertDialogFragment.DialogBuilder(mContext);
            dialogBuilder.setDialogInterface(this);

            // Placeholder null handlers; the real click listeners are attached below.
            dialogBuilder.setNegativeButton(mContext.getString(R.string.btn_cancel), null);
            dialogBuilder.setPositiveButton(mContext.getString(R.string.btn_ok), null);

            alertDialog = dialogBuilder.setTitle(
                    mContext.getString(R.string.store_search_chooser_dialog_title))
                    .setBodyLayoutId(R.layout.geocoding_alert_dialog)
                    .build();
            alertDialog.show(mFragmentManager, MULTIPLE_ADDRESS_FRAGMENT_DIALOG_TAG);
        }

        alertDialog.setOnPositiveButtonListener(new PositiveButtonCallback(id));
        alertDialog.setOnNegativeButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnStoreSearchListener != null) {
                    mOnStoreSearchListener.onDialogCancel();
                }
            }
        });
        alertDialog.setOnDialogAttachedListener(new AlertDialogFragment.OnDialogAttached() {
            @Override
            public void onAttach(final View inflatedView) {
                // The inflated body of geocoding_alert_dialog is cast to ListView, so the layout's
                // root must be a ListView.
                initListViewHeight(inflatedView);
                // init the radio group
                initRadioGroup((ListView) inflatedView, result);
            }
        });
    }

    /**
     * Caps the list at 40% of the screen height; for example, 1920 pixels gives 768. It checks
     * once after the first layout pass, then removes itself.
     */
    private void initListViewHeight(final View inflatedView) {
        ViewTreeObserver viewTreeObserver = inflatedView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                DisplayMetrics displayMetrics = ViewUtil.getDisplayMetrics(mContext);
                int maxHeight = (int) (displayMetrics.heightPixels * 0.4F);

                if (inflatedView.getHeight() > maxHeight) {
                    RelativeLayout.LayoutParams newLayoutParams = new RelativeLayout.LayoutParams(
                            inflatedView.getWidth(), maxHeight);
                    // The replacement parameters assume a RelativeLayout parent and keep the list
                    // placed below the title view.
                    newLayoutParams.addRule(RelativeLayout.BELOW, R.id.title);
                    inflatedView.setLayoutParams(newLayoutParams);
                }
                // remove the listener
                //noinspection deprecation
                inflatedView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * Requires a non-null, non-empty mGeoCodingResults; both callers check this before calling. A
     * single match skips the dialog and starts the store search directly.
     */
    private void deliverResultFromGeoCoder(final int loaderIdToProceed) {
        // more than one match: let the user choose an address
        if (mGeoCodingResults.size() > 1) {
            showAlertDialog(loaderIdToProceed, mGeoCodingResults);
        } else {
            mAddress = mGeoCodingResults.get(0);
            mLoaderManager.restartLoader(loaderIdToProceed, putLocationToBundle(), GeoCodingStoreSearchController.this);
        }
    }

    /**
     * Resolves the search text off the main thread. It tries the platform Geocoder first and falls
     * back to the remote geocoder URL, either when the platform call throws IOException or when no
     * Geocoder is present.
     */
    private static class GeoCodingLoader extends BaseAsyncTaskLoader<List<GeoCoderResult>> {
        private static final String PARAM_SENSOR = "sensor";
        private static final String PARAM_ADDRESS = "address";

        private final String mSearch;

        public GeoCodingLoader(Context context, String search) {
            super(context);
            mSearch = search;
        }

        @Override
        public List<GeoCoderResult> loadInBackground() {
            List<GeoCoderResult> result = null;
            Context context = getContext().getApplicationContext();
            if (Geocoder.isPresent()) {
                Geocoder geocoder = new Geocoder(context);
                try {
                    // Asks for at most 5 matches; an empty answer yields an empty list, which the
                    // callback reports as not found.
                    List<Address> addresses = geocoder.getFromLocationName(mSearch, 5);
                    result = new ArrayList<GeoCoderResult>();
                    for (Address address : addresses) {
                        GeoCoderResult geoCoderResult = new GeoCoderResult();
                        Geometry geometry = new Geometry();

                        Location location = new Location();
                        location.setLatitude(address.getLatitude());
                        location.setLongitude(address.getLongitude());

                        geometry.setLocation(location);
                        geoCoderResult.setGeometry(geometry);
                        geoCoderResult.setFormattedAddress(addressToString(address));

                        result.add(geoCoderResult);
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, e.getMessage());
                    // The platform failure is logged and reported to analytics, and is not stored
                    // as the load exception because the remote fallback still runs.
                    FlurryAgent.onError("GEOCODER_SERVICE", e.getMessage(), GeoCodingStoreSearchController.class.getName());
                    // ok we give it one more try and use the google geo coder
                    try {
                        result = tryGeoCoderDirectly(mSearch, context);
                    } catch (IOException e1) {
                        Log.e(LOG_TAG, e1.getMessage());
                        // When both attempts fail, the exception is kept for the callback and the
                        // method returns null.
                        mLoadException = e1;
                    }
                }
            } else {
                try {
                    result = tryGeoCoderDirectly(mSearch, context);
                } catch (IOException e) {
                    Log.e(LOG_TAG, e.getMessage());
                    mLoadException = e;
                }
            }
            return result;
        }

        /**
         * Sends a GET request with the search as the address parameter and sensor set to false,
         * and returns the results parsed from the response.
         */
        private List<GeoCoderResult> tryGeoCoderDirectly(String search, Context context) throws IOException {
            RequestBuilder requestBuilder = new GetRequestBuilder(context.getString(R.string.google_geocoder_url));

            requestBuilder.addParameter(PARAM_ADDRESS, search);
            requestBuilder.addParameter(PARAM_SENSOR, Boolean.FALSE.toString());

            GeoCoderResponse response =
                    ServerCommunicator.doRemoteCall(requestBuilder.getHttpRequest(), GeoCoderResponse.class);

            return response.getGoogleGeoCoderResults();
        }
    }

    /**
     * Joins address lines with ", " until getAddressLine returns null. For example, lines "A" and
     * "B" build "A, B, ", which is then trimmed to "A, B".
     */
    private static String addressToString(Address address) {
        StringBuilder builder = new StringBuilder();

        int index = 0;
        String addressLine;
        while ((addressLine = address.getAddressLine(index++)) != null) {
            builder.append(addressLine).append(',').append(' ');
        }
        // The length check leaves an address with no lines as an empty string instead of cutting
        // into nothing.
        if (builder.length() > 2) {
            builder.setLength(builder.length() - 2);
        }

        return builder.toString();
    }

    /**
     * Adapts the address strings for the dialog list; each item's id is its position, matching the
     * index that initRadioGroup uses to pick a candidate.
     */
    private static class RadioItemsAdapter extends BaseAdapter {
        private static class ViewHolder {
            TextView textView;
        }

        private final String[] mRadioItems;
        private final Context mContext;

        public RadioItemsAdapter(Context context, String[] stringArray) {
            mRadioItems = stringArray;
            mContext = context;
        }

        @Override
        public int getCount() {
            return mRadioItems.length;
        }

        @Override
        public String getItem(int position) {
            return mRadioItems[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                // The inflated row root is itself the TextView, so the holder is tagged on the
                // same view that is returned and recycled.
                viewHolder.textView = (TextView) LayoutInflater.from(mContext).inflate(R.layout.radio_button_dialog, parent,
                        false);
                // The typeface is set only when a row is created, since recycled rows keep it.
                viewHolder.textView.setTypeface(FontManager.MAIN.getTypeface());
                viewHolder.textView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.textView.setText(getItem(position));

            return viewHolder.textView;
        }
    }
}
