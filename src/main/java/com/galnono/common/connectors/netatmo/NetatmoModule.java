/*
 * Plain holder for one module's id, main device id, name, firmware number and type.
 */
package com.galnono.common.connectors.netatmo;

public class NetatmoModule {
	public String _id;
	public String main_device;
	public String module_name;
	public int firmware;
	public String type;
}
