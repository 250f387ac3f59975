/*
 * Holds a service's type, name, control URL and event URL strings.
 */
package com.galnono.common.connectors.vera;

public class VeraServiceUrls {
	public String serviceType;
	public String service;
	public String ControlURL;
	public String EventURL;
}
