/*
 * Holds token strings from a token reply; expires_in is kept as text rather than a number.
 */
package com.galnono.common.connectors.oauth2;

public class OAuthTokens {    	
	public String access_token; 
	public String token_type;
	public String refresh_token;
	public String expires_in;	
}
