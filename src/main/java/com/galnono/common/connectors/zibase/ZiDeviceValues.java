/*
 * Maps an ev element that carries a device's latest readings as strings. It can also work out the
 * device's protocol when the pro attribute is missing.
 */
package com.galnono.common.connectors.zibase;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="ev")
public class ZiDeviceValues {
	@Attribute(name="type") public String type;
	@Attribute(name="id") public String id;
	@Attribute(name="v1") public String value1;
	@Attribute(name="v2") public String value2;
	@Attribute(name="gmt") public String gmt;
	
	@Attribute(name="pro", required=false, empty="") public String pro;
	@Attribute(name="lowbatt", required=false, empty="") public String lowbatt;
	
	/**
	 * Prefers a non-empty pro attribute. Otherwise it derives the protocol from a non-empty type.
	 * It returns null only when both are null or empty.
	 */
	public String getPro(){
		if (pro != null && !pro.equals("")) return pro;
		return (type != null && !type.equals("")) ? getProFromType() : null;
	}

	/**
	 * Treats type as an index into the table below, so type "1" gives "XS". A non-numeric or
	 * out-of-range type is caught and yields "".
	 */
	private String getProFromType(){
		String[] mProtocols = new String[]{
				".0","XS","VS",".3","X10_ON",
				"TS","CS","OS","VR","X10_OFF",
				"WS",".11",".12",".13",
				"DT",".15",".16",".17",
				"PZ","ZW_ON","ZW_OFF"
		};
		String ret = "";
		try {
			ret = mProtocols[Integer.parseInt(type)];
		} catch (Exception e) {}
		return ret;
	}
	
}
