/*
 * A list of devices searchable by their associated plant.
 */
package com.galnono.common.connectors.koubachi;

import java.util.ArrayList;

/**
 * Contains a list of Koubachi devices.
 */
public class KoubachiDevicesList extends ArrayList<KoubachiDevice> {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Scans in order and returns the first match, or null. Passing -1 matches any device that has
	 * zero or several plants.
	 */
	public KoubachiDevice findAssociatedDevice(int plantId) {
		for (KoubachiDevice device : this) {
			if (device.getAssociatedPlantId() == plantId)
				return device;
		}
		return null;
	}
}
