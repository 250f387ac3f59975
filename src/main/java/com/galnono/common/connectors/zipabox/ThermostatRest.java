/*
 * Holds a thermostat's uuid, name, endpoints keyed by string, and its config.
 */
package com.galnono.common.connectors.zipabox;

import java.util.Map;

public class ThermostatRest {
	
	public String uuid;
	public String name;
	
	public Map<String, ThermostatEndpointRest> endpoints;

	public ThermostatConfig config;
	
}
