/*
 * Immutable link from a cluster id to one attribute id and name. The values are set once in the
 * constructor and exposed only through getters. ZpLinks searches these links by attribute name.
 */
package com.galnono.common.connectors.zipabox;

public class ZpLink {
	private String clusterId;
	private int attrId;
	private String attrName;
	
	public ZpLink(String clusterId, int attrId, String attrName) {
		super();
		this.clusterId = clusterId;
		this.attrId = attrId;
		this.attrName = attrName;
	}
	
	public String getClusterId() {
		return clusterId;
	}
	
	public int getAttrId() {
		return attrId;
	}

	public String getAttrName() {
		return attrName;
	}
	
}
