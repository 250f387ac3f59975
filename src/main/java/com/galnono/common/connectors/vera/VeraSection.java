/*
 * Holds a section's id and name.
 */
package com.galnono.common.connectors.vera;

public class VeraSection {
	
	public int id;
	public String name;
	
}
