package dk.tallazo.coop.generic.core.remote.request;

import android.content.Context;
import android.content.SharedPreferences;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.LogWrapper;

import java.io.IOException;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthException;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Subclass of {@link GetRequestBuilder} that provides OAuth functionality using
 * {@link CommonsHttpOAuthConsumer}.
 *
 */
public class OAuthGetRequestBuilder extends GetRequestBuilder {

    /**
     * Signs every request this builder produces.
     */
    private OAuthConsumer mConsumer;

    /**
     * Constructs instance of request builder with {@link OAuthConsumer}. Use
     * this method if you already have instance of {@link OAuthConsumer}
     * configured. If consumer is not yet configure please use other
     * constructor.
     *
     * @param url
     * @param consumer
     */
    public OAuthGetRequestBuilder(final String url,
            final OAuthConsumer consumer) {
        super(url);
        this.mConsumer = consumer;
    }

    /**
     * Constructs instance of request builder, which reads {@link OAuthConsumer}
     * 'oauth_token' and 'oauth_token_secret' values from
     * {@link SharedPreferences} and uses OAuth keys and secrets from
     * {@link R.string.oauth_consumer_key} and
     * {@link R.string.oauth_consumer_secret_key}.
     *
     * @param url
     * @param context
     */
    public OAuthGetRequestBuilder(final String url, final Context context) {
        super(url);
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences pref = context.getSharedPreferences("secured_preferences",
        0);
        // When no token is stored, both values are null, and the consumer is given null as its
        // token and secret.
        String tokenValue = pref.getString("oauth_token", null);
        String tokenSecret = pref.getString("oauth_token_secret", null);

        // Consumer key and secret come from string resources. The user token is set separately
        // below.
        this.mConsumer = new CommonsHttpOAuthConsumer(context.getString(R.string.oauth_consumer_key), context.getString(R.string.oauth_consumer_secret_key));
        this.mConsumer.setTokenWithSecret(tokenValue, tokenSecret);

    }

    @Override
    public HttpUriRequest getHttpRequest() throws IOException {
        // Signing must come after the URL and query are complete, because the OAuth signature
        // covers the query parameters. Changing the request afterwards breaks the signature.
        HttpUriRequest request = super.getHttpRequest();
        try {
            this.mConsumer.sign(request);
        } catch (OAuthException e) {
            LogWrapper.e(LOG_TAG, "Unable to sign request.", e);
            // The cause is logged, not attached, and callers see a plain IOException.
            throw new IOException("Unable to sign request.");
        }
        return request;
    }
}
