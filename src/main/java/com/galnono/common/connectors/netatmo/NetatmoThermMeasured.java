/*
 * Holds a measured temperature, the setpoint temperature beside it and an integer time.
 */
package com.galnono.common.connectors.netatmo;

public class NetatmoThermMeasured {
	public double temperature;
	public double setpoint_temp;
	public int time;
}
