/*
 * Builds an HTTP POST whose headers go straight onto one HttpPost made in the constructor, while
 * parameters are collected and form-encoded into the body only when getHttpRequest runs.
 */
package dk.tallazo.coop.generic.core.remote.request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

public class PostRequestBuilder implements RequestBuilder {
    static final String LOG_TAG = PostRequestBuilder.class.getSimpleName();

    private final HttpPost mRequest;
    private final List<NameValuePair> mParams;

    /**
     * Constructs new {@link PostRequestBuilder} with base URL for the server
     * function.
     *
     * @param url
     *            Base URL for the server function.
     */
    public PostRequestBuilder(final String url) {
        // The same HttpPost is returned by every getHttpRequest call, so later calls hand back
        // that object with its body replaced.
        this.mRequest = new HttpPost(url);
        this.mParams = new ArrayList<NameValuePair>();
    }

    public RequestBuilder addParameter(final String name, final String value) {
        this.mParams.add(new BasicNameValuePair(name, value));
        return this;
    }

    public RequestBuilder addHeader(final String name, final String value) {
        this.mRequest.addHeader(name, value);
        return this;
    }

    public HttpUriRequest getHttpRequest() throws IOException {
        // UrlEncodedFormEntity is built with the library's default charset, not the UTF-8 used for
        // GET queries, and its encoding exception is why this method throws IOException.
        this.mRequest.setEntity(new UrlEncodedFormEntity(this.mParams));
        return this.mRequest;
    }
}
