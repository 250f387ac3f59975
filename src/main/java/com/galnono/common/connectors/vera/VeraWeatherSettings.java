package com.galnono.common.connectors.vera;

/**
 * Holds a temperature format string and the weather city and country.
 */
public class VeraWeatherSettings {
	public String tempFormat;
	public String weatherCity;
	public String weatherCountry;
}
