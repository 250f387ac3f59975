/*
 * Describes a device by id, type, name and room, with a list of key/value parameters that can be
 * looked up by key regardless of case.
 */
package com.galnono.common.connectors.iss;

import java.util.List;

public class Device {
    public String id;
    public String type;
    public String name;
    public String room;
    public List<DeviceParam> params;
   
    /**
     * Returns the first parameter whose key matches ignoring case; null entries and null keys are
     * skipped, and null is returned when none match.
     */
    public DeviceParam getParamByKey(String key) {
    	if (params != null) {
    		for (DeviceParam p : params) {
    			if (p != null && p.key != null && p.key.equalsIgnoreCase(key))
    				return p;
    		}
    	}
		return null;
    }
    /**
     * Gives an empty string, not null, when no parameter matches.
     */
    public String getParamValueByKey(String key) {
    	DeviceParam p = getParamByKey(key);
    	return (p != null ? p.value : "");
    }
}
