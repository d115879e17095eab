/*
 * Static helpers for the OAuth token pair kept in the private "secured_preferences" file. They
 * check that both parts exist, remove them, and use them to fetch the member profile. Being
 * authenticated means the application holds a MemberInfo, which is separate from whether
 * credentials are stored.
 */
package dk.tallazo.coop.generic.core.oauth;

import android.content.Context;
import android.content.SharedPreferences;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.remote.ServerCommunicator;
import dk.tallazo.coop.generic.core.remote.request.OAuthPostRequestBuilder;
import dk.tallazo.coop.generic.core.remote.request.RequestBuilder;
import dk.tallazo.coop.generic.core.remote.response.MemberInfoResponse;
import dk.tallazo.coop.generic.data.MemberInfo;

import java.io.IOException;

public class CoopAuthUtils {

    /**
     * The login and registration WebView clients intercept a redirect only when its scheme matches
     * this one.
     */
    public static final String OAUTH_CALLBACK_SCHEME = "x-coop";
    public static final String OAUTH_CALLBACK_HOST = "cb";
    public static final String OAUTH_CALLBACK_URL = OAUTH_CALLBACK_SCHEME + "://" + OAUTH_CALLBACK_HOST;
    public static final String OAUTH_RESPONSE_CODE = "code";

    public static boolean isAuthenticated() {
        return CoopApplication.getInstance().getMemberInfo() != null;
    }

    public static boolean hasCredentials(Context context) {
        return hasCredentials(context.getSharedPreferences("secured_preferences", Context.MODE_PRIVATE));
    }

    public static boolean hasCredentials(SharedPreferences prefs) {
        String token = prefs.getString("oauth_token", null);
        String secret = prefs.getString("oauth_token_secret", null);
        // Both parts must be present; a lone token or a lone secret counts as no credentials.
        return token != null && secret != null;
    }

    public static void resetCredentials(Context context) {
        resetCredentials(context.getSharedPreferences("secured_preferences", Context.MODE_PRIVATE));
    }

    public static void resetCredentials(SharedPreferences prefs) {
        // Reset
        prefs.edit().remove("oauth_token").remove("oauth_token_secret").commit();
    }

    public static MemberInfo loadMemberInfo(Context context) throws IOException {
        // Fails fast on the main looper's thread, because the request below does blocking network
        // I/O.
        if (Thread.currentThread() == context.getMainLooper().getThread()) {
            throw new IllegalStateException("Loading MemberInfo must be called from the background thread.");
        }
        MemberInfo result = null;

        // Without a stored pair no request is made, and null is returned without an exception.
        if (hasCredentials(context)) {
            String url = context.getString(R.string.members_info_url);
            RequestBuilder requestBuilder = new OAuthPostRequestBuilder(url, context);
            MemberInfoResponse response =
                    ServerCommunicator.doRemoteCall(requestBuilder.getHttpRequest(), MemberInfoResponse.class);
            result = response.getMemberInfo();
        }
        return result;
    }
}
