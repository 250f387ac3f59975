/*
 * Holds an attribute's definition: name, type, numeric scale, unit, and a string-to-string map of
 * enum values.
 */
package com.galnono.common.connectors.zipabox;

import java.util.Map;

public class AttributeDefinitionRest {
	
	public String name;
	public String type;
	
	public double scale;
	public String unit;
	
	public Map<String, String> enumValues;
	
}
