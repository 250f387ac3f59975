/*
 * Plain holder for one discovered unit's device, platform, token and ipadr strings.
 */
package com.galnono.common.connectors.zibase;

public class ZiBaseDiscovered {

	public String device;
	public String platform;
	
	public String token;
	public String ipadr;
	
}
