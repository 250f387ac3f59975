/*
 * Wraps the list of discovered units.
 */
package com.galnono.common.connectors.vera;

import java.util.List;

public class DiscoverResponse {
	
	public List<DiscoveredUnit> units;
	
}
