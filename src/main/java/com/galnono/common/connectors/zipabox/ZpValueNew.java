/*
 * Holds a value and its timestamp, both as strings.
 */
package com.galnono.common.connectors.zipabox;

public class ZpValueNew {
	public String timestamp;
	public String value;
}
