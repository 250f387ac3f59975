/*
 * Holds a box's name, serial, firmware version, local and remote IPs and online state.
 */
package com.galnono.common.connectors.zipabox;

public class Zipabox {
	
	public String name;
	public String serial;
	public String firmwareVersion;
	public String localIp;
	public String remoteIp;
	public boolean online;

	public Zipabox(){
		
	}
	
	
}
