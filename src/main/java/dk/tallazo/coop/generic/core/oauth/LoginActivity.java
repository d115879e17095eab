/*
 * Drives an OAuth 1 login in a WebView. onCreate builds a Signpost consumer and provider from
 * string resources and submits a task that fetches a request token; the authorize URL it returns
 * is loaded into the WebView. When the page redirects to the callback scheme, the client submits
 * AuthenticationTask. That task exchanges the verifier for an access token, saves token and secret
 * to preferences, and chains into MemberInfoTask. mConsumer and mProvider carry the token state
 * between these steps, and any error shows the failure fragment, whose try-again button restarts
 * from the request token.
 */
package dk.tallazo.coop.generic.core.oauth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.core.async.OverlayedTask;

import java.net.HttpURLConnection;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthException;

/**
 * Activity which displays a login screen to the user, offering registration as
 * well.
 */
public class LoginActivity extends BaseAuthActivity implements OnClickListener {

    static final String LOG_TAG = LoginActivity.class.getSimpleName();

    private WebView mWebView;
    private OAuthConsumer mConsumer;
    private OAuthProvider mProvider;
    private boolean mReloadPage;

    /**
     * The WebView and its client are set up before the token task is submitted at the end, because
     * the task's result is loaded into mWebView. The consumer and provider are built first because
     * the task reads them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticLogUtils.getInstance().trackScreen(getClass().getSimpleName());
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_web_based);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setCustomView(R.layout.view_coop_auth);
        actionBar.setDisplayShowCustomEnabled(true);
        // The spinner starts hidden; the WebView client shows it when a page starts and hides it
        // when the page finishes.
        setSupportProgressBarIndeterminateVisibility(false);

        mWebView = (WebView) findViewById(R.id.web_view);
        initWebView(mWebView);
        Button registerButton = (Button) findViewById(R.id.register_button);
        registerButton.setTypeface(FontManager.COOP.getTypeface());
        registerButton.setOnClickListener(this);

        // Create a consumer and populate it with api tokens.
        mConsumer = new CommonsHttpOAuthConsumer(
                getString(R.string.oauth_consumer_key),
                getString(R.string.oauth_consumer_secret_key));

        // Creates a provider.
        mProvider = new CommonsHttpOAuthProvider(
                getString(R.string.login_request_url),
                getString(R.string.login_access_url),
                getString(R.string.login_authorize_url));

        // Init login flow
        getTaskManager().submitTask(new RetrieveRequestTokenTask(this));
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(WebView webView) {
        webView.setWebViewClient(new WebViewClient());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restoring after super brings back the WebView's back/forward list, which onBackPressed
        // depends on.
        mWebView.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mWebView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // While a failure fragment is shown, back leaves the activity instead of stepping through
        // WebView history.
        if (!hasFailure() && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.register_button) {
            Intent intent = new Intent(this, RegisterActivity.class);
            startActivity(intent);
        } else if (id == R.id.button_try_again) {
            // The flag makes onPageFinished clear the history once the new login page loads, so
            // back cannot return to pages from the failed attempt.
            mReloadPage = true;
            mWebView.clearView();
            hideFailure();
            // Recreate login flow
            getTaskManager().submitTask(new RetrieveRequestTokenTask(this));
        }
    }

    /**
     * Static so it holds no implicit reference to the activity; it reaches the consumer and
     * provider through getActivity.
     */
    private static class RetrieveRequestTokenTask extends OverlayedTask<Void, Void, String> {
        private static final String TASK_ID = RetrieveRequestTokenTask.class.getName();

        public RetrieveRequestTokenTask(LoginActivity activity) {
            super(TASK_ID, activity, new Void[0]);
        }

        @Override
        protected String doInBackground() {
            LoginActivity activity = (LoginActivity) getActivity();
            String url = null;
            // The consumer keeps the request token from this call, and AuthenticationTask later
            // exchanges it.
            try {
                // Retrieve Request Token
                url = activity.mProvider.retrieveRequestToken(activity.mConsumer,
                        activity.getString(R.string.login_oauth_callback_url));
            } catch (OAuthException e) {
                // Only OAuthException is caught; url stays null, and the stored exception makes
                // onPostExecute show the connection failure.
                mException = e;
            }
            return url;
        }

        @Override
        protected void onPostExecute(String url) {
            LoginActivity activity = (LoginActivity) getActivity();
            if (activity != null) {
                if (mException == null) {
                    activity.mWebView.loadUrl(url);
                } else {
                    LogWrapper.e(LOG_TAG, "Can't retrieve request token", mException);
                    activity.showFailure(activity.getConnectionFailureInfo());
                }
            }
            super.onPostExecute(url);
        }

        @Override
        protected void onCancelled() {
            // A cancelled token request closes the login screen if the activity is still attached.
            LoginActivity activity = (LoginActivity) getActivity();
            if (activity != null) {
                activity.finish();
            }
            super.onCancelled();
        }
    }

    private class WebViewClient extends android.webkit.WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result;
            Uri uri = Uri.parse(url);
            // Only callback-scheme URLs are handled here; any other URL goes to the default
            // client, so the WebView loads it normally.
            if (uri != null && uri.getScheme().equals(CoopAuthUtils.OAUTH_CALLBACK_SCHEME)) {
                String responseCode = uri.getQueryParameter(CoopAuthUtils.OAUTH_RESPONSE_CODE);
                // A missing code parameter counts as success; otherwise it must equal 200. For
                // example, "code=200" continues, while "code=401" finishes the activity.
                if (responseCode == null || HttpURLConnection.HTTP_OK == Integer.valueOf(responseCode)) {
                    LogWrapper.i(LOG_TAG, "Callback received");
                    LogWrapper.i(LOG_TAG, "Retrieving Access Token");
                    getTaskManager().submitTask(new AuthenticationTask(LoginActivity.this, uri));
                } else {
                    finish();
                }
                // Returning true stops the WebView from trying to load the custom-scheme URL
                // itself.
                result = true;
            } else {
                result = super.shouldOverrideUrlLoading(view, url);
            }
            return result;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any reported load error shows the connection failure, and back then leaves the
            // activity.
            showFailure(getConnectionFailureInfo());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            setSupportProgressBarIndeterminateVisibility(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            setSupportProgressBarIndeterminateVisibility(false);
            // Set only by try-again; it drops the history from the failed attempt once, then
            // resets.
            if (mReloadPage) {
                view.clearHistory();
                mReloadPage = false;
            }
        }
    }

    private static class AuthenticationTask extends OverlayedTask<Uri, Void, Boolean> {
        private static final String TASK_ID = AuthenticationTask.class.getName();
        public AuthenticationTask(LoginActivity activity, Uri uri) {
            super(TASK_ID, activity.getString(R.string.authenticating), activity, new Uri[]{uri});
        }

        @Override
        protected Boolean doInBackground() {
            // Guards the single callback Uri that the constructor passes.
            if (mParams == null || mParams.length != 1) {
                throw new IllegalArgumentException("Task supports exactly one input parameter.");
            }
            Uri uri = mParams[0];
            // Retrieve and save OAuth tokens
            String verifier = uri.getQueryParameter(OAuth.OAUTH_VERIFIER);
            LoginActivity activity = (LoginActivity) getActivity();
            Boolean result = Boolean.FALSE;
            try {
                Context context = activity.getApplicationContext();
                OAuthProvider provider = activity.mProvider;
                OAuthConsumer consumer = activity.mConsumer;
                // The oauth_verifier from the callback completes the exchange of the request token
                // held by the consumer. Afterward the consumer returns the access token and
                // secret.
                provider.retrieveAccessToken(consumer, verifier);
                SharedPreferences prefs = context
                        .getSharedPreferences("secured_preferences", Context.MODE_PRIVATE);
                // The result is commit's boolean, so a failed preference write is treated as a
                // failed login.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("oauth_token", consumer.getToken());
                editor.putString("oauth_token_secret", consumer.getTokenSecret());
                // Save or we are not going to retrieve MemberInfo
                result = editor.commit();
            } catch (OAuthException e) {
                mException = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LoginActivity activity = (LoginActivity) getActivity();
            if (activity != null) {
                // Both checks are needed: an OAuthException leaves result FALSE, and a failed
                // commit leaves mException null.
                if (mException == null && result) {
                    activity.getTaskManager().submitTask(new MemberInfoTask(activity));
                } else {
                    LogWrapper.e(LOG_TAG, "Can't authenticate user", mException);
                    // Every failure here, including a failed write, shows the connection message
                    // rather than the authorization one.
                    activity.showFailure(activity.getConnectionFailureInfo());
                }
            }
            super.onPostExecute(result);
        }
    }
}
