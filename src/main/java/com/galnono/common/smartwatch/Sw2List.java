/*
 * Holds one named smartwatch list: a display name, a type tag and the ids of its devices, matching
 * the JSON shape below.
 */
package com.galnono.common.smartwatch;

import java.util.ArrayList;

public class Sw2List {
	public String name;
	public String type = TYPE_APP;
	public ArrayList<String> devices;
	
//	JSON form: [{"name": "Accueil", "devices": ["x10_25382_1", "x10_25382_2", "x10_25382_3"]}]
	
	public Sw2List() {
		if (devices == null)
			devices = new ArrayList<String>();
	}
	
	/**
	 * Returns the name, so list adapters display each list by its name.
	 */
	@Override
	public String toString() {
		return name;
	}

	public static final String TYPE_APP = "APP";
	public static final String TYPE_WIDGET = "WID";
}
