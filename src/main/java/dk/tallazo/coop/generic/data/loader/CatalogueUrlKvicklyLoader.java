/*
 * Downloads an XML list from the available_pdf_catalogues_url resource and turns each item element
 * into a CatalogueKvicklyDescriptorVO with its url and name. The XMLResponseHandler passed to
 * ServerCommunicator.doRemoteCall fills a list created in loadInBackground, which is returned once
 * the call finishes; onStartLoading forces a fresh load each time.
 */
package dk.tallazo.coop.generic.data.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.remote.ServerCommunicator;
import dk.tallazo.coop.generic.core.remote.request.GetRequestBuilder;
import dk.tallazo.coop.generic.core.remote.request.RequestBuilder;
import dk.tallazo.coop.generic.data.CatalogueKvicklyDescriptorVO;
import dk.tallazo.coop.generic.data.xml.api.XMLResponseHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class CatalogueUrlKvicklyLoader extends AsyncTaskLoader<List<CatalogueKvicklyDescriptorVO>> {

    static final String LOG_TAG = CatalogueUrlKvicklyLoader.class.getSimpleName();

    public CatalogueUrlKvicklyLoader(final Context context) {
        super(context);
    }

    @Override
    public List<CatalogueKvicklyDescriptorVO> loadInBackground() {
        // Created before the request and captured by the handler, so entries added in handleStream
        // are visible here after doRemoteCall returns; the caller gets an empty list, not null,
        // when nothing was parsed.
        final List<CatalogueKvicklyDescriptorVO> list = new ArrayList<CatalogueKvicklyDescriptorVO>();
        final String url = getContext().getString(R.string.available_pdf_catalogues_url);
        RequestBuilder requestBuilder = new GetRequestBuilder(url);
        try {
            ServerCommunicator.doRemoteCall(requestBuilder.getHttpRequest(), new XMLResponseHandler() {
                @Override
                public void handleStream(InputStream stream) throws IOException {
                    SAXReader reader = new SAXReader();
                    // do not resolve external entities of the remote document
                    try {
                        // A reader that rejects these features throws SAXException, which is only
                        // printed, and parsing goes ahead with its defaults.
                        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (SAXException e) {
                        e.printStackTrace();
                    }
                    // The bytes are decoded as ISO-8859-1 whatever encoding the response declares,
                    // since dom4j is handed characters through a Reader rather than bytes.
                    BufferedReader rr = new BufferedReader(new InputStreamReader(stream, "ISO-8859-1"));

                        try {
                            Document document = reader.read( rr );
                            // The XPath //item matches item elements at any depth; the text of
                            // each item's url and name children fills one descriptor, in document
                            // order.
                            List results = document.selectNodes("//item");
                            for (int i = 0; i < results.size(); i++) {
                                Element n = (Element)results.get(i);

                                CatalogueKvicklyDescriptorVO catalogueDescriptorVO = new CatalogueKvicklyDescriptorVO();
                                catalogueDescriptorVO.setUrl(n.selectSingleNode("url").getText());
                                catalogueDescriptorVO.setName(n.selectSingleNode("name").getText());
                                list.add(catalogueDescriptorVO);

                            }

                        } catch (DocumentException e) {
                            // A malformed document is only printed, leaving the list empty.
                            e.printStackTrace();
                        }

                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }

        return list;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
