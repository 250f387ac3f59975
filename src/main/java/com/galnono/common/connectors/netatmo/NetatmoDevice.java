/*
 * Plain holder for one device: its id, a list of module ids, its place, names, firmware number and
 * type.
 */
package com.galnono.common.connectors.netatmo;

import java.util.List;

public class NetatmoDevice {
	
	public String _id;
	public List<String> modules;
	public NetatmoPlace place;
	public String station_name;
	public int firmware;
	public String type;
	public String module_name;
}
