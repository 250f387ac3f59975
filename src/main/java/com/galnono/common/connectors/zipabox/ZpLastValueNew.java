/*
 * Holds a latest attribute value that points to its cluster endpoint and timestamped value
 * objects.
 */
package com.galnono.common.connectors.zipabox;

public class ZpLastValueNew {
	public Integer attributeId;
	public String name;
	public ZpClusterNew clusterEndpoint;
	public String uuid;
	public ZpValueNew value;
}
