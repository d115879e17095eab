package dk.tallazo.coop.generic.core.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.PageNotFoundException;
import dk.tallazo.coop.generic.core.Status;
import dk.tallazo.coop.generic.core.UnauthorizedException;
import dk.tallazo.coop.generic.core.remote.response.BaseResponse;
import dk.tallazo.coop.generic.data.GainPointStatus;
import dk.tallazo.coop.generic.data.GeoCoderStatus;
import dk.tallazo.coop.generic.data.ImageSize;
import dk.tallazo.coop.generic.data.MemberInfo;
import dk.tallazo.coop.generic.data.OfferType;
import dk.tallazo.coop.generic.data.json.api.JsonStreamHandler;
import dk.tallazo.coop.generic.data.json.deserializer.DateDesirializer;
import dk.tallazo.coop.generic.data.json.deserializer.GainPointStatusDeserializer;
import dk.tallazo.coop.generic.data.json.deserializer.GeoCoderDeserializer;
import dk.tallazo.coop.generic.data.json.deserializer.ImageSizeDeserializer;
import dk.tallazo.coop.generic.data.json.deserializer.OfferTypeDeserializer;
import dk.tallazo.coop.generic.data.xml.api.XMLResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Utility for communicating with remote server.
 *
 */
public final class ServerCommunicator {
    /**
     * Both timeouts are in milliseconds: 5 * 1000 = 5 s to open the connection, and 15 * 1000 = 15
     * s allowed between reads of the response.
     */
    private static final int CONNECTION_TIMEOUT = 5 * 1000;
    private static final int SOCKET_TIMEOUT = 15 * 1000;

    private ServerCommunicator() {
        // utility class with only static methods.
    }

    /**
     * Performs POST or GET request to remote coop server.
     * After response is received, it is parsed into object with Gson parser
     * utility.
     *
     * @param request
     *            {@link HttpUriRequest} that will be executed.
     * @param responseClass
     *            Class representing object we are interested in parsing the
     *            response into.
     * @return Instance of type T class.
     * @throws IOException
     *             if response could not be parsed into object or response
     *             content was null.
     */
    public static <T extends BaseResponse> T doRemoteCall(
            final HttpUriRequest request, final Class<T> responseClass)
            throws IOException {
        // By this point doCall has thrown for every HTTP status except 200.
        HttpResponse httpResponse = doCall(request);

        HttpEntity responseEntity = httpResponse.getEntity();

        T response;

        // Only fields marked with Gson's @Expose are read. The adapters cover dates and the listed
        // data types. A new parser is built on every call.
        Gson parser = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(Date.class, new DateDesirializer())
                .registerTypeAdapter(ImageSize.class,
                        new ImageSizeDeserializer())
                .registerTypeAdapter(GainPointStatus.class,
                        new GainPointStatusDeserializer())
                .registerTypeAdapter(OfferType.class,
                        new OfferTypeDeserializer())
                .registerTypeAdapter(GeoCoderStatus.class,
                        new GeoCoderDeserializer())
                .create();
        Reader reader = null;
        try {
            reader = new InputStreamReader(responseEntity.getContent());
            response = parser.fromJson(reader, responseClass);
            if (response == null) {
                throw new IOException("Response content was null.");
            }
            // A 200 reply can still report failure in its body, so the parsed status decides the
            // outcome.
            Status status = response.getStatus();
            if (Status.UNAUTHORIZED == status) {
                String message = "User is not authorized to make server call.";
                // The member only makes the message more specific. With no member, the generic
                // text is kept.
                MemberInfo member = CoopApplication.getInstance()
                        .getMemberInfo();
                if (member != null) {
                    message = "User with id " + member.getMembersNumber()
                            + " is not authorized to make server call";
                }
                throw new UnauthorizedException(message);
            } else if (status != Status.OK) {
                // Every status other than OK and UNAUTHORIZED ends here, named by its enum
                // constant, or null when the status is missing.
                throw new IOException("Request to server failed. Status code = "
                        + (status == null ? null : status.name()));
            } else {
                return response;
            }
        } catch (JsonParseException e) {
            // Parse errors leave as IOException, so callers handle network and parse failures the
            // same way.
            throw new IOException(e.getMessage(), e.getCause());
        } finally {
            // Runs whether parsing succeeded or threw, so the rest of the entity is always
            // released.
            responseEntity.consumeContent();
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Performs POST or GET request to remote coop server and parses response
     * with {@link JsonStreamHandler}
     *
     * @param request
     *            {@link HttpUriRequest} that will be executed.
     * @param responseHandler
     *            {@link JsonStreamHandler} implementation that handles parsing
     *            of JSON response from server.
     * @throws IOException
     *             if response could not be parses or response content was
     *             null.
     */
    public static void doRemoteCall(final HttpUriRequest request,
            final JsonStreamHandler responseHandler) throws IOException {
        // The handler reads the raw stream. The entity is consumed afterwards even if the handler
        // throws.
        HttpResponse httpResponse = doCall(request);

        HttpEntity responseEntity = httpResponse.getEntity();
        try {
            InputStream stream = responseEntity.getContent();
            responseHandler.handleStream(stream);
        } finally {
            responseEntity.consumeContent();
        }
    }

    /**
     * Performs POST or GET request to remote coop server and parses response
     * of type xml with {@link XMLResponseHandler}
     *
     * @param request
     *            {@link HttpUriRequest} that will be executed.
     * @param responseHandler
     *            {@link XMLResponseHandler} implementation that handles parsing
     *            of XML response from server.
     * @throws IOException
     *             if response could not be parses or response content was
     *             null.
     */
    public static void doRemoteCall(final HttpUriRequest request,
            final XMLResponseHandler responseHandler) throws IOException {
        // Same flow as the JSON stream variant, with an XML handler reading the stream.
        HttpResponse httpResponse = doCall(request);

        HttpEntity responseEntity = httpResponse.getEntity();
        try {
            InputStream stream = responseEntity.getContent();
            responseHandler.handleStream(stream);
        } finally {
            responseEntity.consumeContent();
        }
    }

    /**
     * Executes the request on a new DefaultHttpClient and maps the HTTP status. 404 becomes
     * PageNotFoundException, 401 becomes UnauthorizedException, and any other status except 200
     * becomes IOException. Other 2xx codes such as 204 are therefore rejected too.
     */
    private static HttpResponse doCall(final HttpUriRequest request)
            throws IOException {
        HttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);

        HttpResponse httpResponse = client.execute(request);
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        if (statusCode != HttpStatus.SC_OK) {
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                entity.consumeContent();
            }
            client.getConnectionManager().shutdown();
        }
        if (statusCode == HttpStatus.SC_NOT_FOUND) {
            throw new PageNotFoundException("The requested page is not found.");
        } else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
            throw new UnauthorizedException(
                    "User is not authorized to make server call.");
        } else if (statusCode != HttpStatus.SC_OK) {
            throw new IOException(
                    "Network Problems. Request call failed with status code: "
                            + statusCode);
        }
        return httpResponse;
    }

}
