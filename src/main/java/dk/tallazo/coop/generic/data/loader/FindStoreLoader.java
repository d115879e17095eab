package dk.tallazo.coop.generic.data.loader;

import android.content.Context;
import android.text.TextUtils;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.Util;
import dk.tallazo.coop.generic.core.async.BaseAsyncTaskLoader;
import dk.tallazo.coop.generic.core.remote.ServerCommunicator;
import dk.tallazo.coop.generic.core.remote.request.GetRequestBuilder;
import dk.tallazo.coop.generic.core.remote.request.RequestBuilder;
import dk.tallazo.coop.generic.data.json.ShopHandler;
import dk.tallazo.coop.generic.data.json.api.ParserCallback;
import dk.tallazo.coop.generic.data.store.Store;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Obtains list of stores near given location from remote server.
 *
 */
public class FindStoreLoader extends BaseAsyncTaskLoader<List<Store>> {
    private final String mUrl;

    /**
     * Prepares loader for retrieving stores from remote server.
     *
     * @param context
     *     context instance used for obtaining string resources
     * @param url
     *     format string of the store search url
     * @param latitude
     *     geographical latitude of searched for shops
     * @param longitude
     *     geographical longitude of searched for shops
     * @param radius
     *     radius within which to search for shops. Can be retrieved from application settings
     * @param maxSearchResults
     *     maximum number of search results
     */
    public FindStoreLoader(final Context context, final String url, final double latitude,
        final double longitude, final String radius, final int maxSearchResults) {
        super(context);

        // The url format string must take its arguments in this order: device id, package name,
        // API version, app id, latitude, longitude, radius, max results. A null or empty radius
        // falls back to the store_radius resource.
        mUrl = String.format(url,
            Util.generateDeviceId(context).toString(),
            context.getPackageName(),
            context.getString(R.string.coop_api_version),
            context.getString(R.string.app_id),
            latitude,
            longitude,
            TextUtils.isEmpty(radius) ? context.getString(R.string.store_radius) : radius,
            maxSearchResults
        );
    }

    @Override
    public List<Store> loadInBackground() {
        final RequestBuilder requestBuilder = new GetRequestBuilder(mUrl);

        // Filled by the parser callback one store at a time. After an IOException it is still
        // returned, holding the stores parsed before the failure.
        final List<Store> storeList = new ArrayList<Store>();

        try {
            final ShopHandler shopHandler =
                new ShopHandler(new ParserCallback<Store>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onChildObject(final Store object) {
                        storeList.add(object);
                    }

                    @Override
                    public void onFinish() {
                    }
                });

            // Stores reach storeList only through onChildObject while the response is handled.
            // onStart and onFinish do nothing.
            ServerCommunicator.doRemoteCall(requestBuilder.getHttpRequest(), shopHandler);
        } catch (final IOException e) {
            mLoadException = e;
        }

        return storeList;
    }
}
