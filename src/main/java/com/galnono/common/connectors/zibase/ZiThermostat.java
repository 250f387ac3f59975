/*
 * Maps a thermostat1 element whose data attribute is a colon-separated record. Each getter reads
 * one position: 0 is the name, 1 the type, 3 the current temperature, 4 and 6 the set points, 5
 * the mode, 9 the internal value and 11 the scene. The record is re-split on every call.
 */
package com.galnono.common.connectors.zibase;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="thermostat1")
public class ZiThermostat {
	
	@Attribute(name="data") public String data;
	
	public Integer getCurTempVar(){
		return getDataField(3);
	}
	
	public Integer getSetPoint1Var(){
		return getDataField(4);
	}
	
	public Integer getSetPoint2Var(){
		return getDataField(6);
	}
	
	public Integer getModeVar(){
		return getDataField(5);
	}
	
	public String getName(){
		return getDataFieldStr(0);
	}
	
	public Integer getSceneId(){
		return getDataField(11);
	}
	
	public Integer getThermostatType(){
		return getDataField(1);
	}
	
	public Integer getInternalVar(){
		return getDataField(9);
	}
	
	/**
	 * Returns null, after printing the stack trace, when data is null or the index is past the
	 * last field.
	 */
	private String getDataFieldStr(int index){
		String retVal = null;
		try {
			String[] elements = data.split(":");
			retVal = elements[index];
		} catch (Exception e){ e.printStackTrace(); }
		return retVal;
	}
	
	/**
	 * Like the string variant, but it also returns null when the field is not an integer. For
	 * example, "x:1:0:215" at index 3 gives 215.
	 */
	private Integer getDataField(int index){
		Integer retVal = null;
		try {
			String[] elements = data.split(":");
			retVal = Integer.parseInt(elements[index]);
		} catch (Exception e){ e.printStackTrace(); }
		return retVal;
	}
}
