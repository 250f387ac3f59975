/*
 * Builds the POST request that exchanges an authorization code for a token, splitting the endpoint
 * URL into host and path the same way the code request does.
 */
package com.dalbevio.generic.requests;

import android.content.Context;

import com.dalbevio.android.oauth2.WebApiRequest;

public class GenericRetrieveOAuth2TokenRequest extends WebApiRequest {
    public GenericRetrieveOAuth2TokenRequest(String url, String clientID, String clientSecret, String redirectURL, String code, boolean secret_in_body, Context context) {
        // Host part ends at the first "/" after the scheme ("https://" is 8 chars)
        super(url.substring(0, url.indexOf("/", 8)), "POST", context);

        setMethod(url.substring(url.indexOf("/", 8)));
        // Stored for the base request, which decides from this flag where the client secret goes.
        this.secret_in_body = secret_in_body;
        addParam("redirect_uri", redirectURL);
        addParam("code", code);
        addParam("grant_type", "authorization_code");

        // The client ID and secret are passed as the request's login and password rather than
        // added as parameters.
        setAuthLogin(clientID);
        setAuthPassword(clientSecret);
    }
}
