/*
 * Holds an IP address, a MAC address and an integer date.
 */
package com.galnono.common.connectors.vera;

public class VeraIPRequest {
	public String ip;
	public String mac;
	public int date;	
}
