/*
 * Holds a thermostat's room number, description and list of presets.
 */
package com.galnono.common.connectors.zipabox;

import java.util.List;

public class ThermostatConfig {

	public int room;
	public String description;
	
	public List<ThermostatPreset> presets;
	
	
}
