/*
 * Holds one logged entry, with both fields kept as raw strings.
 */
package com.galnono.common.connectors.zipabox;

public class ZpLogValue {
	public String t; // timestamp
	public String v; // value
}
