/*
 * Holds a user's level, id and name.
 */
package com.galnono.common.connectors.vera;

public class VeraUser {
	public int Level;
	public int id;
	public String Name;	
}
