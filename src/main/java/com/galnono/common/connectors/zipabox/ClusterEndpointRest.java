/*
 * Holds one endpoint's descriptive fields, its room number, an offline flag and its attributes
 * keyed by string. Attributes can be looked up by name.
 */
package com.galnono.common.connectors.zipabox;

import java.util.Map;

public class ClusterEndpointRest {

	/**
	 * ZpDefinitions fills this from the endpoint's map key when the maps go through its setters.
	 */
	public String id;
	public String uuid;
	public String name;
	public String description;
	public String endpoint;
	
	public String uiType;
	
	public String iconType;
	
	public int room;
	
	public Boolean offline;
	
	public Map<String, AttributeRest> attributes;
	
	/**
	 * Matches names ignoring case and returns the first hit in the map's iteration order. It
	 * returns null when attributes is null, empty or has no such name.
	 */
	public AttributeRest getAttributeByName(String name){
		AttributeRest retVal = null;
		if (attributes != null && attributes.size() > 0){
			for (AttributeRest attr : attributes.values()){
				if (attr.name.equalsIgnoreCase(name)){
					retVal = attr;
					break;
				}
			}
		}
		return retVal;
	}
	
	
}
