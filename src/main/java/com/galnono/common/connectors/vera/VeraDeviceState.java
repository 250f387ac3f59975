/*
 * One state entry; the VeraDevice lookups match on its variable and service.
 */
package com.galnono.common.connectors.vera;

public class VeraDeviceState {
	
	public int id;
	public String service;
	public String variable;
	public String value;
	
}
