/*
 * Multi-switch whose choices are the four siren modes, with codes "0" to "3" mapped to display
 * labels.
 */
package com.galnono.common.devices;

import com.galnono.common.CustomAction;
import com.galnono.common.connectors.IHConnector;

import java.util.LinkedHashMap;

public class DevSiren extends DevMultiSwitch {
	public static String MODE_OFF = "0";
	public static String MODE_FLASH = "1";
	public static String MODE_SIREN = "2";
	public static String MODE_BOTH = "3";
	
	public DevSiren(IHConnector host, String id) {
		super(host, id);
		// Replaces any inherited choice map; insertion order keeps OFF, FLASH, SIREN, FLASH+SIREN
		// in that order.
		availableValues = new LinkedHashMap<>();
		availableValues.put(MODE_OFF, new CustomAction(MODE_OFF, "OFF"));
		availableValues.put(MODE_FLASH, new CustomAction(MODE_FLASH, "FLASH"));
		availableValues.put(MODE_SIREN, new CustomAction(MODE_SIREN, "SIREN"));
		availableValues.put(MODE_BOTH, new CustomAction(MODE_BOTH, "FLASH+SIREN"));
	}
}
