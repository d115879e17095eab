/*
 * Builds an HTTP GET request from a base URL plus name/value pairs and headers added in any order
 * before the request is built. Nothing is encoded when added: getHttpRequest rebuilds the URI from
 * the base URL's scheme, host, port and path, and appends all parameters as one UTF-8 form-encoded
 * query string. Each call builds a fresh HttpGet, so one builder can be used again after more
 * parameters are added.
 */
package dk.tallazo.coop.generic.core.remote.request;

import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class GetRequestBuilder implements RequestBuilder {
    static final String LOG_TAG = GetRequestBuilder.class.getSimpleName();

    /**
     * Pairs are kept in insertion order and duplicate names are all kept, so the query repeats a
     * name once per addParameter call.
     */
    private final List<NameValuePair> mParams;
    private final List<Header> mHeaders;
    private final URI mUri;

    /**
     * Constructs new instance of {@link GetRequestBuilder} with base URL, which
     * should not contain any parameters. All parameters should be added with
     * {@link GetRequestBuilder#addParameter(String, String)} method.
     *
     * @param url
     *            Base 'cgi' URL without any parameters.
     */
    public GetRequestBuilder(final String url) {
        // URI.create throws IllegalArgumentException on malformed syntax, so a bad URL fails here
        // rather than in getHttpRequest.
        this.mUri = URI.create(url);
        this.mParams = new ArrayList<NameValuePair>();
        this.mHeaders = new ArrayList<Header>();
    }

    public RequestBuilder addParameter(final String name, final String value) {
        this.mParams.add(new BasicNameValuePair(name, value));
        return this;
    }

    public RequestBuilder addHeader(final String name, final String value) {
        this.mHeaders.add(new BasicHeader(name, value));
        return this;
    }

    public HttpUriRequest getHttpRequest() throws IOException {
        URI url = null;
        try {
            // Only scheme, host, port and path are taken from the base URI, so any query or
            // fragment given in the constructor URL is dropped and replaced by the encoded
            // parameters.
            url = URIUtils.createURI(this.mUri.getScheme(),
                    this.mUri.getHost(), this.mUri.getPort(),
                    this.mUri.getPath(),
                    URLEncodedUtils.format(this.mParams, "UTF-8"), null);
        } catch (URISyntaxException e) {
            Log.e(LOG_TAG, e.getMessage());
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
        HttpGet request = new HttpGet(url);
        int headersCount = this.mHeaders.size();
        // setHeaders replaces the request's whole header set, so it is only called when at least
        // one header was added.
        if (headersCount > 0) {
            request.setHeaders(this.mHeaders.toArray(new Header[headersCount]));
        }
        return request;
    }
}
