/*
 * Combines the current setpoint, a pending setpoint order and measured values, and picks the mode
 * and temperature that apply from them.
 */
package com.galnono.common.connectors.netatmo;

public class NetatmoThermState {
	public NetatmoSetPoint setpoint;
	public NetatmoSetPoint setpoint_order;
	public NetatmoThermMeasured measured;
	
	/**
	 * Prefers the order's mode when the order and its mode are both present; otherwise setpoint
	 * must be non-null, because its mode is read directly.
	 */
	public String getSetPointMode() {
		return (setpoint_order != null && setpoint_order.setpoint_mode != null ? setpoint_order.setpoint_mode : setpoint.setpoint_mode);	
	}
	
	/**
	 * Takes the first temperature above zero, checking the order and then the setpoint; failing
	 * both it falls back to measured's setpoint, or null. For example, order 0 and setpoint 19.5
	 * give 19.5.
	 */
	public Double getSetPointTemperature() {
		return (setpoint_order != null && setpoint_order.setpoint_temp > 0 ? (Double) setpoint_order.setpoint_temp : (setpoint != null && setpoint.setpoint_temp > 0 ? (Double) setpoint.setpoint_temp : (measured != null ? (Double) measured.setpoint_temp : null)));	
	}	
}
