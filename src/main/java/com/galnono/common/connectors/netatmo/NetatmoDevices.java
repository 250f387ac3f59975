/*
 * Groups the device and module lists with the auth tokens in one holder.
 */
package com.galnono.common.connectors.netatmo;

import java.util.List;

public class NetatmoDevices {
	public List<NetatmoDevice> devices;
	public List<NetatmoModule> modules;
	public AuthTokens tokens;
}
