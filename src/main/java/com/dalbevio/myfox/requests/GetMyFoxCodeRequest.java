/*
 * Builds a GET request for a MyFox authorization code, reading the client ID from the
 * application's internal parameters.
 */
package com.dalbevio.myfox.requests;

import android.content.Context;

import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.dalbevio.android.oauth2.WebApiRequest;

import java.util.UUID;

public class GetMyFoxCodeRequest extends WebApiRequest {
    public GetMyFoxCodeRequest(Context context){
        super("https://dev.myfox.me", "GET", context);

        // The application context must be an IHApplication, or this cast throws.
        IHMain main = ((IHApplication) context.getApplicationContext()).getMain();

        setMethod("/oauth2/authorize");

        addParam("response_type", "code");
        addParam("client_id", main.getInternalParam("myfox_client_id"));
        // This redirect must match the one sent in the token exchange.
        addParam("redirect_uri", "http://vendor.example");
        // A fresh random state is generated on each construction.
        addParam("state", UUID.randomUUID().toString());
    }
}
