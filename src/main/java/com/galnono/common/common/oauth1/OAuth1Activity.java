/*
 * Runs an OAuth 1.0a sign-in inside a WebView and hands the resulting access token back to the
 * activity that started it. onCreate reads the credentials and endpoint URIs from intent extras
 * and builds a ScribeJava service. A worker thread then fetches a request token and loads the
 * authorization URL. handleRedirect checks every finished page, and once a URL carries
 * oauth_verifier, tokenTask exchanges it for the access token off the UI thread. The activity
 * finishes with RESULT_OK plus oauth_token and oauth_token_secret extras, or with RESULT_CANCELED
 * if either token request fails.
 */
package com.galnono.common.common.oauth1;

import android.app.Activity;
import android.content.Intent;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuth1RequestToken;
import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;

import java.util.HashMap;
import java.util.Set;

/**
 * Generic OAuth 1 (OAuth 1.0a) activity.
 */
public class OAuth1Activity extends Activity {

    /**
     * Filled from the extras client_id, client_secret, authorize_uri, gettoken_uri,
     * accesstoken_uri and redirect_uri; a missing extra leaves its field null.
     */
    private String clientId;
    private String clientSecret;
    private String authorizeUri;
    private String getTokenUri;
    private String accessTokenUri;
    private String redirectUri;
    public com.github.scribejava.core.oauth.OAuth10aService oauthService;
    /**
     * Set by the worker thread in onCreate and read later by tokenTask, which must exchange the
     * verifier against this same token; it stays null if the request failed.
     */
    public OAuth1RequestToken requestToken;
    /**
     * Gathers the extra redirect parameters and the access token and secret, and is passed to
     * setResult whether the flow succeeds or is cancelled.
     */
    private Intent resultIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultIntent = new Intent();

        setContentView(AppResources.LayoutRes.activity_authentication);

        clientId = getIntent().getStringExtra("client_id");
        clientSecret = getIntent().getStringExtra("client_secret");
        authorizeUri = getIntent().getStringExtra("authorize_uri");
        getTokenUri = getIntent().getStringExtra("gettoken_uri");
        accessTokenUri = getIntent().getStringExtra("accesstoken_uri");
        redirectUri = getIntent().getStringExtra("redirect_uri");

        WebView webView = (WebView) findViewById(AppResources.IdRes.wvAuthorise);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new AuthWebViewClient(webView));

        com.github.scribejava.core.builder.ServiceBuilder serviceBuilder = new com.github.scribejava.core.builder.ServiceBuilder()
                .apiKey(clientId)
                .apiSecret(clientSecret);

        // Only a non-empty redirect URI is registered as the callback; null or empty leaves the
        // builder's callback unset.
        if (redirectUri != null && redirectUri.length() > 0) {
            serviceBuilder.callback(redirectUri);
        }

        // configure returns a shared provider whose request-token and access-token endpoints are
        // the gettoken and accesstoken URIs, and whose authorization URL is authorizeUri with
        // ?oauth_token= and the request token appended.
        oauthService = serviceBuilder
                .build(OAuth1Provider.configure(authorizeUri, getTokenUri, accessTokenUri));

        // Make Thread (Android doesn't like network access on the main UI)
        final WebView wbv = webView;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    requestToken = oauthService.getRequestToken();
                } catch (Exception ex) {
                    IHUtils.logWarningWithThrowable("IH_Oauth1Activity", "Error getting request token", ex);
                }
                // Without a request token there is no page to open: the wizard gets RESULT_CANCELED.
                if (requestToken == null) {
                    wbv.post(new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_CANCELED, resultIntent);
                            finish();
                        }
                    });
                    return;
                }
                final String authUrl = oauthService.getAuthorizationUrl(requestToken);

                // WebView methods must run on the UI thread, so the load is posted to it; the
                // pages it loads then reach AuthWebViewClient.
                wbv.post(new Runnable() {
                    @Override
                    public void run() {
                        wbv.loadUrl(authUrl);
                    }
                });
            }
        }).start();
    }

    /**
     * Web view client looks for OAuth redirect URI and picks out verification.
     */
    class AuthWebViewClient extends WebViewClient {

        WebView webView;

        AuthWebViewClient(WebView webView) {
            this.webView = webView;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Fires for every loaded page, including the authorization page itself; only a URL
            // that has oauth_verifier moves the flow on.
            handleRedirect(url);
        }
    }

    private void handleRedirect(String url) {
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
        // A repeated parameter name keeps only its last value, because put overwrites the earlier
        // entry.
        HashMap<String, String> parameterValuePairs = new HashMap<String, String>();

        for (UrlQuerySanitizer.ParameterValuePair pair : sanitizer.getParameterList()) {
            parameterValuePairs.put(pair.mParameter, pair.mValue);
        }
        Set<String> parameters = parameterValuePairs.keySet();

        if (parameterValuePairs.containsKey("oauth_verifier")) {

            // Copy all additional oauth attributes to the result
            for (String parameter : parameters) {
                // oauth_token is skipped because on success the access token is stored under that
                // key; for example, cb?oauth_token=a&oauth_verifier=v&user_id=42 copies only
                // user_id=42 and starts tokenTask with v.
                if (!parameter.equals("oauth_verifier") && !parameter.equals("oauth_token")) {
                    resultIntent.putExtra(parameter, parameterValuePairs.get(parameter));
                }
            }

            // Once the token request has started, further pages carrying the verifier are ignored.
            if (tokenTask.getStatus() == AsyncTask.Status.PENDING) {
                // An AsyncTask may be executed only once, and a second execute throws
                // IllegalStateException, so the PENDING check is required.
                tokenTask.execute(parameterValuePairs.get("oauth_verifier"));
            }
        }
    }

    /**
     * AsyncTask to retrieve the access token. The token request doesn't run on the UI thread.
     */
    AsyncTask<String, Object, Boolean> tokenTask = new AsyncTask<String, Object, Boolean>() {

        @Override
        protected Boolean doInBackground(String... params) {
            OAuth1AccessToken accessToken;
            try {
                String verifier = params[0];
                // This is the most important part - use the verifier to get the access token, which we
                // can use to sign requests.
                accessToken = oauthService.getAccessToken(requestToken, verifier);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, such as a rejected verifier, returns false, and the activity
                // finishes with RESULT_CANCELED; parameters already copied from the redirect stay
                // in the intent.
                return false;
            }

            resultIntent.putExtra("oauth_token", accessToken.getToken());
            resultIntent.putExtra("oauth_token_secret", accessToken.getTokenSecret());
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // onPostExecute runs on the UI thread, so setResult and finish happen there after the
            // background exchange.
            handleResult(success);
        }

        protected void handleResult(Boolean success) {
            setResult(success.equals(true) ? RESULT_OK : RESULT_CANCELED, resultIntent);
            finish();
        }
    };
}
