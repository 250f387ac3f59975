/*
 * Holds a room's id, section id, name, height and width.
 */
package com.galnono.common.connectors.vera;

public class VeraRoom {
	
	public int id;
	public int section;
	public String name;
	public int height;
	public int width;
	
}
