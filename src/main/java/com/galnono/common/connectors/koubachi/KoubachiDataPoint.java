/*
 * Treats a list as a pair: index 0 holds the timestamp, read as a Long or Double, and index 1
 * holds a Double value.
 */
package com.galnono.common.connectors.koubachi;

import java.util.ArrayList;

/**
 * Contains a Koubachi sensor data point.
 */
public class KoubachiDataPoint extends ArrayList<Object> {
	private static final long serialVersionUID = 1L;
	
	public long getTime() {
		// Any other type at index 0 gives a time of 0.
		return (get(0) instanceof Long ? ((Long)get(0)).longValue()
				: (get(0) instanceof Double ? ((Double)get(0)).longValue() : 0));
	}
	
	public double getValue() {
		return ((Double)get(1)).doubleValue();
	}
}
