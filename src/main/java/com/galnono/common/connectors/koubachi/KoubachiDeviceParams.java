/*
 * Holds raw device values as strings. KoubachiDevice parses the transmission and association times
 * into dates, and plants lists the associated plant ids.
 */
package com.galnono.common.connectors.koubachi;

import java.util.ArrayList;

/**
 * Contains Koubachi device data.
 */
public class KoubachiDeviceParams {
	public String mac_address;
	public String recent_soilmoisture_reading_value;
	public String recent_temperature_reading_value;
	public String recent_light_reading_value;
	public String last_transmission;
	public String next_transmission;
	public String associated_since;
	public ArrayList<PlantId> plants;
}
