/*
 * Holds one series as an integer start time, an integer step time and nested lists of values.
 */
package com.galnono.common.connectors.netatmo;

import java.util.List;

public class NetatmoMeasureSerie {
	
	public int beg_time;
	public int step_time;
	public List<List<Double>> value;

}
