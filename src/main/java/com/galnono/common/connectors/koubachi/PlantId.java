/*
 * Holds one plant id from a device's plants list.
 */
package com.galnono.common.connectors.koubachi;

public class PlantId {
	public int id;
}
