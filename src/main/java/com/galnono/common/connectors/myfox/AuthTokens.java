/*
 * Plain holder for access and refresh tokens, lifetime and type.
 */
package com.galnono.common.connectors.myfox;

public class AuthTokens {
    public String access_token;
    public String refresh_token;
    public int expires_in;
    public String token_type;
}
