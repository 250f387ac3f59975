/*
 * Wraps KoubachiSensorParams; a missing part gives type -1 and null data.
 */
package com.galnono.common.connectors.koubachi;

import java.util.ArrayList;

/**
 * Contains a Koubachi sensor descriptor.
 */
public class KoubachiSensor {
	public KoubachiSensorParams sensor;
	
	public int getType() {
		return sensor != null ? sensor.sensor_type_id : -1;
	}
	
	public ArrayList<KoubachiDataPoint> getDataPoints() {
		return sensor != null ? sensor.data : null;
	}
}
