/*
 * Fetches JSON from the URL in the catalogues_2_url string resource and parses it with Gson into a
 * CatalogueLinks2VO. ServerCommunicator.doRemoteCall is given a JsonStreamHandler whose
 * handleStream stores the parsed object in res, which loadInBackground then returns.
 * onStartLoading forces a new load every time the loader starts.
 */
package dk.tallazo.coop.generic.data.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.google.gson.Gson;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.remote.ServerCommunicator;
import dk.tallazo.coop.generic.core.remote.request.GetRequestBuilder;
import dk.tallazo.coop.generic.core.remote.request.RequestBuilder;
import dk.tallazo.coop.generic.data.CatalogueLinks2VO;
import dk.tallazo.coop.generic.data.json.api.JsonStreamHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Catalogue2Loader extends AsyncTaskLoader<CatalogueLinks2VO> {

    private final static String LOG_TAG = Catalogue2Loader.class.getSimpleName();

    /**
     * Set only from the stream callback, so if a later load fails it keeps its previous value.
     */
    private CatalogueLinks2VO res = null;

    public Catalogue2Loader(Context context) {
        super(context);
    }

    @Override
    public CatalogueLinks2VO loadInBackground() {
        Log.i(LOG_TAG, "loadInBackground");
        final String url = getContext().getString(R.string.catalogues_2_url);
        RequestBuilder requestBuilder = new GetRequestBuilder(url);

        Log.i(LOG_TAG, "url " + url);

        try {
            ServerCommunicator.doRemoteCall(requestBuilder.getHttpRequest(), new JsonStreamHandler() {
                @Override
                public void handleStream(InputStream stream) throws IOException {
                    Log.i(LOG_TAG, "url done");
                    // No charset is passed, so the platform default decodes the response.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    res = new Gson().fromJson(reader, CatalogueLinks2VO.class);
                    Log.i(LOG_TAG, "res " + res);
                }
            });
        } catch (IOException e) {
            // Network and read errors are only logged; the caller then receives whatever res
            // already held, null on a first failure.
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        return res;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
