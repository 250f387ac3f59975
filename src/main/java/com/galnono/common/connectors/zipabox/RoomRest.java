/*
 * Holds a room's numeric id, name and description.
 */
package com.galnono.common.connectors.zipabox;

public class RoomRest {
	public int id;
	public String name;
	public String description;
}
