/*
 * Wraps a thermostat state body together with a status string.
 */
package com.galnono.common.connectors.netatmo;

public class NetatmoThermStateResponse {
	public NetatmoThermState body;
	public String status;
}
