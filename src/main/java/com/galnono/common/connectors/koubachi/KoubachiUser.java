/*
 * Wraps KoubachiUserParams; accessors return -1 or null when the user part is missing.
 */
package com.galnono.common.connectors.koubachi;

public class KoubachiUser {
	public KoubachiUserParams user;
	
	public int getId() {
		return user != null ? user.id : -1;
	}
	
	public String getCreds() {
		return user != null ? user.single_access_token : null;
	}

	public String getFirstName() {
		return user != null ? user.first_name : null;
	}
}
