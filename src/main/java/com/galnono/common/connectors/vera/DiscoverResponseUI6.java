/*
 * Wraps the UI6 list of discovered units under a capitalised Devices field.
 */
package com.galnono.common.connectors.vera;

import java.util.List;

public class DiscoverResponseUI6 {

	public List<DiscoveredUnitUI6> Devices;
	
}
