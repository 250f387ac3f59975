/*
 * Holds a session result: a success flag, a nonce and a jsessionid string.
 */
package com.galnono.common.connectors.zipabox;

public class UserSessionRest {

	public boolean success;
	
	public String nonce;
	
	public String jsessionid;
	
}
