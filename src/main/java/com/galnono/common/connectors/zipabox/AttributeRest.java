/*
 * Holds one attribute's id, name, type, timestamp, string value and its definition.
 */
package com.galnono.common.connectors.zipabox;

public class AttributeRest {
	public int id;
	public String name;
	public String type;
	
	public long timestamp;
	public String value;
	
	public AttributeDefinitionRest definition;
	
}
