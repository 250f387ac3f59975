/*
 * Holds a single thermostat preset, identified only by name.
 */
package com.galnono.common.connectors.zipabox;

public class ThermostatPreset {

	public String name;
	
}
