/*
 * Holds rooms, scenes, devices, weather settings, timezone and the temperature format, with one
 * check on that format.
 */
package com.galnono.common.connectors.vera;

import java.util.List;

public class UserData2Response {
	public int DataVersion;
	public List<VeraRoom> rooms;
	public List<VeraScene> scenes;
	public List<VeraDevice> devices;
	public VeraWeatherSettings weatherSettings;
	public String timezone;	
	public String TemperatureFormat;	
	public int ir;
	
	/**
	 * A null format counts as Fahrenheit; otherwise only "F" or "f" does, so "C" gives false.
	 */
	public boolean isFahrenheit() {
		return ( this.TemperatureFormat == null || this.TemperatureFormat.toUpperCase().equals("F") );
	}
}
