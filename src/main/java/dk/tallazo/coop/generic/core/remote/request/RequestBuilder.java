package dk.tallazo.coop.generic.core.remote.request;

import java.io.IOException;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Collects raw parameters and headers, then encodes them only when the request is built. A value
 * passed already encoded is encoded twice: for example, "a%20b" is sent as "a%2520b". Add methods
 * return the builder so calls can be chained.
 */
public interface RequestBuilder {
    /**
     * Adds parameter value to the POST/GET request. All parameters
     * should not be escaped or encoded prior to calling this method.
     * @param name Parameter name
     * @param value Parameter value
     * @return {@link RequestBuilder} instance.
     */
    RequestBuilder addParameter(String name, String value);
    /**
     * Adds header value to the POST/GET request. All parameters
     * should not be escaped or encoded prior to calling this method.
     * @param name Header name
     * @param value Header value
     * @return {@link RequestBuilder} instance.
     */
    RequestBuilder addHeader(String name, String value);
    /**
     * Creates and returns request, which via
     * {@link ServerCommunicator#doRemoteCall(org.apache.http.client.methods.HttpUriRequest, Class)}
     * or
     * {@link ServerCommunicator#doRemoteCall(org.apache.http.client.methods.HttpUriRequest, JsonStreamHandler)}
     * can be sent or executed.
     * @return {@link HttpUriRequest} instance containing all parameters added via calls
     * to {@link RequestBuilder#addParameter(String, String)} and {@link RequestBuilder#addHeader(String, String)}
     * @throws IOException will get thrown if request building fail at any step.
     */
    HttpUriRequest getHttpRequest() throws IOException;
}
