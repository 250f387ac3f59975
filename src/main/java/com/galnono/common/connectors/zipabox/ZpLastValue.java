/*
 * Holds a latest attribute value keyed by a cluster string, with name, value and timestamp.
 */
package com.galnono.common.connectors.zipabox;

public class ZpLastValue {
	public Integer attributeId;
	public String cluster;
	public String name;
	public String attribute;
	public String value;
	public long timestamp;
}
