/*
 * Holds one labelled series with optional min and max values and nested data lists.
 */
package com.galnono.common.connectors.vera;

import java.util.List;

public class DataMineSerie {
	
	public String label;
	public Double min;
	public Double max;
	public List<List<Double>> data;
	
}
