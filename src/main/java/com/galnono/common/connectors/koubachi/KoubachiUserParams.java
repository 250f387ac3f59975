/*
 * Raw user fields: id, first name and access token.
 */
package com.galnono.common.connectors.koubachi;

public class KoubachiUserParams {
	public int id;
	public String first_name;
	public String single_access_token;
}
