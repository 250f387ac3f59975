/*
 * Wraps a NetatmoDevices body together with a status string.
 */
package com.galnono.common.connectors.netatmo;

public class NetatmoDevicesResponse {
	
	public NetatmoDevices body;
	public String status;

}
