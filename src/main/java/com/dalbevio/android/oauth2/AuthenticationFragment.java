package com.dalbevio.android.oauth2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.graphics.Bitmap;

import com.dalbevio.myfox.requests.GetMyFoxCodeRequest;
import com.dalbevio.myfox.requests.RetrieveOAuth2TokenRequest;
import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;

/**
 * OAuth2 authorization-code flow in a WebView (for MyFox; GenericAuthenticationFragment takes the
 * endpoints as parameters): the authorize page of the code request is opened; when the provider
 * redirects to the redirect URI, the code it carries is exchanged by the token request, and the
 * hosting activity finishes with RESULT_OK and the raw token response in the "response" extra
 * (RESULT_CANCELED when the user refused or a step failed).
 */
public class AuthenticationFragment extends Fragment {

    private static final String TAG = "IH_OAuth2Fragment";

    protected WebView webView;
    private String redirectUri;
    private String expectedState;
    private boolean redirectHandled = false;
    private AsyncTask<Void, Void, String> tokenTask = null;

    /** The request whose URL is the provider's authorize page. */
    protected WebApiRequest buildCodeRequest(Context context) {
        return new GetMyFoxCodeRequest(context);
    }

    /** The request that exchanges the code for the tokens. */
    protected WebApiRequest buildTokenRequest(Context context, String code) {
        return new RetrieveOAuth2TokenRequest(context, code);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutRes.activity_authentication, container, false);
        webView = (WebView) view.findViewById(AppResources.IdRes.wvAuthorise);
        webView.getSettings().setJavaScriptEnabled(true);

        WebApiRequest codeRequest = buildCodeRequest(getActivity());
        redirectUri = codeRequest.getParam("redirect_uri");
        expectedState = codeRequest.getParam("state");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isRedirect(url)) {
                    onRedirect(url);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A server-side redirect may not pass through shouldOverrideUrlLoading.
                if (isRedirect(url)) {
                    view.stopLoading();
                    onRedirect(url);
                    return;
                }
                super.onPageStarted(view, url, favicon);
            }
        });
        webView.loadUrl(codeRequest.getUrl());
        return view;
    }

    private boolean isRedirect(String url) {
        return url != null && redirectUri != null && url.startsWith(redirectUri);
    }

    /**
     * Reads the code (or the error) the provider put into the redirect URI.
     */
    protected void onRedirect(String url) {
        if (redirectHandled) {
            return;
        }
        redirectHandled = true;
        Uri uri = Uri.parse(url);
        String code = uri.getQueryParameter("code");
        String state = uri.getQueryParameter("state");
        if (code == null || (expectedState != null && !expectedState.equals(state))) {
            IHUtils.logWarning(TAG, "Authorization refused: " + uri.getQueryParameter("error"));
            finishWith(null);
            return;
        }
        requestToken(code);
    }

    private void requestToken(final String code) {
        final Context context = getActivity().getApplicationContext();
        tokenTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return buildTokenRequest(context, code).execute();
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Could not get the OAuth2 tokens", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String response) {
                tokenTask = null;
                finishWith(response);
            }
        };
        tokenTask.execute();
    }

    /**
     * Ends the hosting activity with the token response (null: failed).
     */
    protected void finishWith(String response) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (response != null && response.length() > 0) {
            Intent result = new Intent();
            result.putExtra("response", response);
            activity.setResult(Activity.RESULT_OK, result);
        } else {
            activity.setResult(Activity.RESULT_CANCELED);
        }
        activity.finish();
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.stopLoading();
        }
        super.onDestroyView();
    }
}
