/*
 * Builds the POST request that trades a MyFox authorization code for a token through a proxy path
 * on another host.
 */
package com.dalbevio.myfox.requests;

import android.content.Context;

import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.dalbevio.android.oauth2.WebApiRequest;

public class RetrieveOAuth2TokenRequest extends WebApiRequest {
    public RetrieveOAuth2TokenRequest(Context context, String code) {
        super("https://www.vendor.example", "POST", context);

        // As with the code request, the application context must be an IHApplication.
        IHMain main = ((IHApplication) context.getApplicationContext()).getMain();

        setMethod("/api/v1/oauthproxy2/myfox/token");
        addParam("redirect_uri", "http://vendor.example");
        addParam("code", code);
        addParam("grant_type", "authorization_code");

        // The client ID and secret come from internal parameters and are sent as login and
        // password.
        setAuthLogin(main.getInternalParam("myfox_client_id"));
        setAuthPassword(main.getInternalParam("myfox_client_secret"));
    }
}
