/*
 * Hosts the registration web page in a WebView under a loading dialog. A redirect to the callback
 * scheme carries a response code and the token pair directly in its query. On code 200 the pair is
 * stored and the shared MemberInfoTask finishes the flow as in login; a non-200 code or a load
 * error shows the registration failure. The dialog is found again by its tag after recreation,
 * reshown while pages load, and cancelling it finishes the activity.
 */
package dk.tallazo.coop.generic.core.oauth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.ui.fragment.LoadingDialogFragment;

import java.net.HttpURLConnection;

public class RegisterActivity extends BaseAuthActivity implements OnClickListener {
    private WebView mWebView;

    private LoadingDialogFragment mLoadingDialog;
    private static final String LOADING_OVERLAY = "loading_dialog";
    private boolean mReloadPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_based);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setCustomView(R.layout.view_coop_logo);
        actionBar.setDisplayShowCustomEnabled(true);

        mWebView = (WebView) findViewById(R.id.web_view);
        initWebView(mWebView);

        // Looking up by tag reuses a dialog the FragmentManager already restored, so a second one
        // is not shown. The cancel listener is attached in both cases because it refers to this
        // activity instance.
        mLoadingDialog = (LoadingDialogFragment) mFragmentManager.findFragmentByTag(LOADING_OVERLAY);
        if (mLoadingDialog == null) {
            mLoadingDialog = LoadingDialogFragment.newInstance(getString(R.string.authenticating));
            mLoadingDialog.show(mFragmentManager, LOADING_OVERLAY);
        }
        mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        mWebView.loadUrl(getString(R.string.register_url));
    }

    /**
     * Only the title differs from the base version; the description is the same internet-required
     * text.
     */
    @Override
    protected FailureInfo getConnectionFailureInfo() {
        return new FailureInfo(getString(R.string.registration_failure),
                getString(R.string.section_requires_internet));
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
        mWebView.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mWebView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // While a failure is shown, back leaves instead of navigating the WebView.
        if (!hasFailure() && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_try_again) {
            // As in login, the flag makes onPageFinished drop the failed attempt's history.
            mReloadPage = true;
            mWebView.clearView();
            hideFailure();
            mWebView.loadUrl(getString(R.string.register_url));
            // Same literal tag as LOADING_OVERLAY.
            mLoadingDialog.show(mFragmentManager, "loading_dialog");
        }
    }

    private class WebViewClient extends android.webkit.WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result;

            Uri uri = Uri.parse(url);
            if (uri != null && uri.getScheme().equals(CoopAuthUtils.OAUTH_CALLBACK_SCHEME)) {
                String responseCode = uri.getQueryParameter(CoopAuthUtils.OAUTH_RESPONSE_CODE);
                // Unlike login, the tokens arrive directly in the callback query, so no
                // access-token exchange happens here.
                String oauthToken = uri.getQueryParameter("oauth_token");
                String oauthTokenSecret = uri.getQueryParameter("oauth_token_secret");
                try {
                    // parseInt throws NumberFormatException for a missing or non-numeric code,
                    // such as "code=ok"; that is only logged, and the URL is still consumed.
                    if (HttpURLConnection.HTTP_OK == Integer.parseInt(responseCode)) {
                        LogWrapper.i(LOG_TAG, "Registration succeed. Retrieving Member Info...");
                        SharedPreferences prefs = getSharedPreferences(
                                "secured_preferences", Context.MODE_PRIVATE);
                        // The pair is committed synchronously before the task is submitted,
                        // because loadMemberInfo reads the same preferences and returns null
                        // without both values.
                        prefs.edit()
                             .putString("oauth_token", oauthToken)
                             .putString("oauth_token_secret", oauthTokenSecret)
                             .commit();
                        // Load MemberInfo
                        getTaskManager().submitTask(new MemberInfoTask(RegisterActivity.this));
                    } else {
                        mLoadingDialog.dismiss();
                        showFailure(getConnectionFailureInfo());
                    }
                } catch (NumberFormatException e) {
                    LogWrapper.e(LOG_TAG, "Invalid format of status code.", e);
                }
                result = true;
            } else {
                result = super.shouldOverrideUrlLoading(view, url);
            }

            return result;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Dismissed first so the failure fragment is not hidden under the dialog.
            mLoadingDialog.dismiss();
            showFailure(getConnectionFailureInfo());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Reshows the dialog, under the tag used in onCreate, only when it is being removed
            // after an earlier dismiss.
            if (mLoadingDialog.isRemoving()) {
                mLoadingDialog.show(getSupportFragmentManager(), LOADING_OVERLAY);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Every finished page dismisses the dialog; onPageStarted brings it back for the next
            // page.
            mLoadingDialog.dismiss();
            if (mReloadPage) {
                view.clearHistory();
                mReloadPage = false;
            }
        }
    }
}
