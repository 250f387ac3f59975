/*
 * Plain holder for one item: name, device number, service, variable, type and id.
 */
package com.galnono.common.connectors.vera;

public class DataMineItem {
	
	public String Name;
	public int Device;
	public String Service;
	public String Variable;
	public int Type;
	public int Id;
	
}
