/*
 * Plain holder for an access token, a refresh token and an integer expiry value.
 */
package com.galnono.common.connectors.netatmo;

public class AuthTokens {
    public String access_token;
    public String refresh_token;
    public int expire_in;
	
}
