/*
 * Holds a found unit's name, active server, IP address and serial number.
 */
package com.galnono.common.connectors.vera;

public class DiscoveredUnit {
	
	public String name;
	public String active_server;
	public String ipAddress;
	public String serialNumber;
	
}
