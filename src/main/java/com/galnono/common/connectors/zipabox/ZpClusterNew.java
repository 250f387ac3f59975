/*
 * Holds only the uuid of the cluster endpoint a value belongs to.
 */
package com.galnono.common.connectors.zipabox;

public class ZpClusterNew {
	public String uuid;
}
