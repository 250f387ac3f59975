/*
 * Holds an encoded identity with its signature and account server, and can decode that identity
 * into a VeraUserIdentityUI6. getIdentity reads Identity as Base64, turns the bytes into UTF-8
 * text, logs that text and maps it as JSON with Jackson.
 */
package com.galnono.common.connectors.vera;

import android.util.Base64;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.IHUtils;

public class VeraUserAuthUI6 {
	public String Identity;
	public String IdentitySignature;
	public String Server_Account;
	
	/**
	 * Returns null for a null or empty Identity and for any decoding or mapping error; such errors
	 * are logged rather than thrown.
	 */
	public VeraUserIdentityUI6 getIdentity() {
		if (this.Identity != null && !this.Identity.equals("")) {			
			try {
				byte[] decodedJson = Base64.decode(this.Identity, Base64.DEFAULT);				
				String text = new String(decodedJson, "UTF-8");
				
				IHUtils.logDebug("VeraUserAuthUI6", "decoded : " + text);
				
				ObjectMapper objectMapper = new ObjectMapper();
				// Unknown JSON fields are skipped, so fields the class lacks do not make the
				// mapping fail.
				objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);				
				return objectMapper.readValue(text, VeraUserIdentityUI6.class);														
			}			
			catch (Exception e) {
			    IHUtils.logErrorWithThrowable("VeraUserAuthUI6", "Error decoding Identity", e); 
			    }
		} 
		
		return null;
	}
}
