/*
 * Builds a GET request for an OAuth2 authorization code from one full endpoint URL by splitting it
 * into host and path, then adding the code-flow parameters.
 */
package com.dalbevio.generic.requests;

import android.content.Context;

import com.dalbevio.android.oauth2.WebApiRequest;

import java.util.UUID;

public class GenericGetCodeRequest extends WebApiRequest {
    public GenericGetCodeRequest(String url, String clientID, String redirectURL, String scope, Context context){
        // Host part ends at the first "/" after the scheme ("https://" is 8 chars)
        super(url.substring(0, url.indexOf("/", 8)), "GET", context);

        setMethod(url.substring(url.indexOf("/", 8)));

        addParam("response_type", "code");
        addParam("client_id", clientID);
        addParam("redirect_uri", redirectURL);
        addParam("state", UUID.randomUUID().toString());

        // A null scope leaves the parameter out entirely.
        if(scope != null){
            addParam("scope", scope);
        }
    }
}
