/*
 * Maps the doc root of a sensor snapshot. It holds the variables, the device readings and the
 * calendars as wrapped lists, along with several raw table strings. Lookups scan these lists
 * linearly and return the first match.
 */
package com.galnono.common.connectors.zibase;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="doc")
public class ZiSensors {
	@Attribute(name="zb") public String zbName;
	
	@Element(name="idx") public String idx;
	
	@ElementList(name="vars", required=true) public List<ZiVariable> vars;
	@ElementList(name="evs", required=true) public List<ZiDeviceValues> evs;
	@ElementList(name="cals", required=true) public List<ZiCalendar> cals;
	
	@Element(name="zwtab") public String zwtab;
	@Element(name="zwpre") public String zwpre;
	@Element(name="zwerr") public String zwerr;
	@Element(name="zwlowbatt") public String zwlowbatt;
	@Element(name="x10tab") public String x10tab;
	
	/**
	 * Compares varId to the decimal text of varNum as strings, so a varId of "07" does not match
	 * 7. It returns "" when vars is null or nothing matches.
	 */
	public String getVariableValue(int varNum){
		if (vars != null){
			for (ZiVariable v : vars){
				if (v.varId.equals(String.valueOf(varNum))){
					return v.value;
				}
			}
		}
		return "";
	}
	
	/**
	 * The key is the entry's protocol followed by its id. For example, pro "XS" with id "12"
	 * matches devid "XS12". It returns null when no entry matches.
	 */
	public ZiDeviceValues findDeviceValueFromDevID(String devid){
		ZiDeviceValues ret = null;
		for (ZiDeviceValues d : evs){
			if (devid.equals(d.getPro() + d.id)){
				ret = d;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Same scan as above, but every entry is keyed with the caller's proto instead of its own
	 * protocol.
	 */
	public ZiDeviceValues findDeviceValueFromDevIDProto(String devid, String proto){
		ZiDeviceValues ret = null;
		for (ZiDeviceValues d : evs){
			if (devid.equals(proto + d.id)){
				ret = d;
				break;
			}
		}
		return ret;
	}
}
