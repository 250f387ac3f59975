/*
 * Holds a unit's internal IP address and relay server strings.
 */
package com.galnono.common.connectors.vera;

public class DiscoveredUnitDetailsUI6 {
	public String InternalIP;
	public String Server_Relay;
}
