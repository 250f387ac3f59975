package com.dalbevio.android.oauth2;

import android.content.Context;
import android.os.Bundle;

import com.dalbevio.generic.requests.GenericGetCodeRequest;
import com.dalbevio.generic.requests.GenericRetrieveOAuth2TokenRequest;

/**
 * The OAuth2 code flow of AuthenticationFragment with the endpoints, client and scope given by
 * setOAuthParams (kept in the fragment's arguments, so a re-created fragment has them too).
 */
public class GenericAuthenticationFragment extends AuthenticationFragment {

    public void setOAuthParams(String clientId, String clientSecret, String authUri, String tokenUri,
                               String redirectUri, String scope, Boolean secretInBody) {
        Bundle args = new Bundle();
        args.putString("client_id", clientId);
        args.putString("client_secret", clientSecret);
        args.putString("auth_uri", authUri);
        args.putString("token_uri", tokenUri);
        args.putString("redirect_uri", redirectUri);
        args.putString("scope", scope);
        args.putBoolean("secret_in_body", secretInBody != null && secretInBody.booleanValue());
        setArguments(args);
    }

    private String arg(String key) {
        return getArguments() != null ? getArguments().getString(key) : null;
    }

    @Override
    protected WebApiRequest buildCodeRequest(Context context) {
        return new GenericGetCodeRequest(arg("auth_uri"), arg("client_id"), arg("redirect_uri"), arg("scope"), context);
    }

    @Override
    protected WebApiRequest buildTokenRequest(Context context, String code) {
        boolean secretInBody = getArguments() != null && getArguments().getBoolean("secret_in_body", false);
        return new GenericRetrieveOAuth2TokenRequest(arg("token_uri"), arg("client_id"), arg("client_secret"),
                arg("redirect_uri"), code, secretInBody, context);
    }
}
