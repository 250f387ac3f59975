/*
 * Holds a scene's id, room id, name and integer timestamp.
 */
package com.galnono.common.connectors.vera;

public class VeraScene {

	public int id;
	public int room;
	public String name;
	public int Timestamp;
	
}
