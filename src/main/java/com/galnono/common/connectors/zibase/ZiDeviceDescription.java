/*
 * Maps the r root, which collects the device (e), thermostat1 and macro (m) elements as separate
 * inline lists.
 */
package com.galnono.common.connectors.zibase;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="r")
public class ZiDeviceDescription {
	@ElementList(inline=true, required=false) public List<ZiDevice> zidevices;
	@ElementList(inline=true, required=false) public List<ZiThermostat> zithermos;
	@ElementList(inline=true, required=false) public List<ZiMacro> zimacros;
}
