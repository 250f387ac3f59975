/*
 * Holds a place's location as a list of numbers, plus its country and timezone strings.
 */
package com.galnono.common.connectors.netatmo;

import java.util.List;

public class NetatmoPlace {
	public List<Double> location;
	public String country;
	public String timezone;
}
