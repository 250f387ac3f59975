/*
 * Holds one UI6 unit's name, device key, server device and internal IP address.
 */
package com.galnono.common.connectors.vera;

public class DiscoveredUnitUI6 {
	
	public String Name;
	public String PK_Device;
	public String Server_Device;
	public String InternalIP;
	
}
