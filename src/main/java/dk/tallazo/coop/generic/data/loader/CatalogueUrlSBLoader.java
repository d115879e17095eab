/*
 * Fetches JSON from the available_pdf_catalogues_url resource, the same resource
 * CatalogueUrlKvicklyLoader reads as XML, and parses it with Gson into a CatalogueSBLinksVO. The
 * JsonStreamHandler passed to ServerCommunicator.doRemoteCall stores the result in res, which
 * loadInBackground returns; onStartLoading forces a fresh load each time the loader starts.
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
import dk.tallazo.coop.generic.data.CatalogueSBLinksVO;
import dk.tallazo.coop.generic.data.json.api.JsonStreamHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CatalogueUrlSBLoader extends AsyncTaskLoader<CatalogueSBLinksVO> {

    private final static String LOG_TAG = CatalogueUrlSBLoader.class.getSimpleName();

    /**
     * Set only inside handleStream, so after a failed call it still holds the previous result, or
     * null on the first load.
     */
    private CatalogueSBLinksVO res = null;

    public CatalogueUrlSBLoader(Context context) {
        super(context);
    }

    @Override
    public CatalogueSBLinksVO loadInBackground() {
        Log.i(LOG_TAG, "loadInBackground");
        final String url = getContext().getString(R.string.available_pdf_catalogues_url);
        RequestBuilder requestBuilder = new GetRequestBuilder(url);

        Log.i(LOG_TAG, "url " + url);

        try {
            ServerCommunicator.doRemoteCall(requestBuilder.getHttpRequest(), new JsonStreamHandler() {
                @Override
                public void handleStream(InputStream stream) throws IOException {
                    Log.i(LOG_TAG, "url done");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    res = new Gson().fromJson(reader, CatalogueSBLinksVO.class);
                    Log.i(LOG_TAG, "res " + res);
                }
            });
        } catch (IOException e) {
            // I/O errors are logged, not rethrown; the return below then hands back the unchanged
            // res.
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        return res;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
