/*
 * Holds sensors and selects the data points of one sensor type.
 */
package com.galnono.common.connectors.koubachi;

import java.util.ArrayList;

/**
 * Contains Koubachi sensor readings.
 */
public class KoubachiReadings {
	public ArrayList<KoubachiSensor> sensors;
	
	/**
	 * Returns the data of the first sensor whose type matches. Gives null when the list is missing
	 * or empty, or when no sensor matches.
	 */
	public ArrayList<KoubachiDataPoint> getDataPoints(int sensorType) {
		KoubachiSensor s = null;
		if (sensors != null && sensors.size() > 0) {
			for (KoubachiSensor sensor : sensors) {
				if (sensor.getType() == sensorType) {
					s = sensor;
					break;
				}
			}
		}
		return s != null ? s.getDataPoints() : null;
	}
}
