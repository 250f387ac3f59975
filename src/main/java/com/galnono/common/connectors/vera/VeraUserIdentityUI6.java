/*
 * Fields read from the decoded identity JSON; Generated and Expires are Integer objects, so they
 * can be null.
 */
package com.galnono.common.connectors.vera;

public class VeraUserIdentityUI6 {
	public String PK_User;
	public String PK_Account;
	public String PK_AccountType;
	public String PK_PermissionGroup;
	public Integer Generated;
	public Integer Expires;	
	public String PK_Server_Auth;
	public String Username;
}
