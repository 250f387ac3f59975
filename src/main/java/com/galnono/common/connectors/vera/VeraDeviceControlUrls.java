/*
 * Holds three groups of service URLs in fixed, numbered fields.
 */
package com.galnono.common.connectors.vera;

public class VeraDeviceControlUrls {
	public VeraServiceUrls service_1;
	public VeraServiceUrls service_2;
	public VeraServiceUrls service_3;
}
