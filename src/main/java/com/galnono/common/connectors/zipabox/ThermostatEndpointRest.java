/*
 * Holds one thermostat endpoint's uuid and name.
 */
package com.galnono.common.connectors.zipabox;

public class ThermostatEndpointRest {

	public String uuid;
	
	public String name;
	
}
