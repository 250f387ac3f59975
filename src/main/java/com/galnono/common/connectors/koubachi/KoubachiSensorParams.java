/*
 * Raw sensor data: a numeric type id and its data points.
 */
package com.galnono.common.connectors.koubachi;

import java.util.ArrayList;

/**
 * Contains Koubachi sensor data.
 */
public class KoubachiSensorParams {
	public int sensor_type_id;
	public ArrayList<KoubachiDataPoint> data;
}
