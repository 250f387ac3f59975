/*
 * Holds one setpoint temperature together with its mode string.
 */
package com.galnono.common.connectors.netatmo;

public class NetatmoSetPoint {
	public double setpoint_temp;
	public String setpoint_mode;
}
