/*
 * Holds a plugin device's category, file names, integer visibility value and type.
 */
package com.galnono.common.connectors.vera;

public class VeraPluginDevice {
	public String CategoryNum;		
	public String DeviceFileName;
	public int Invisible;
	public String ImplFile;
	public String DeviceType;	
}
