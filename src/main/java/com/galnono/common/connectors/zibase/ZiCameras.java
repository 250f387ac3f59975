/*
 * Maps the cameras root element. It holds the count and the LAN/WAN address and port attributes as
 * strings, with the camera elements inline beneath it. Only is_lan and the camera list may be
 * absent.
 */
package com.galnono.common.connectors.zibase;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="cameras")
public class ZiCameras {

	@Attribute(name="numCamera") public String numCamera;
	@Attribute(name="ip_lan") public String ipLan;
	@Attribute(name="ip_wan") public String ipWan;
	@Attribute(name="port_lan") public String portLan;
	@Attribute(name="port_wan") public String portWan;
	@Attribute(name="is_lan", required=false, empty="") public String isLan;
	
	@ElementList(inline=true, required=false) public List<ZiCamera> cameras;
	
}
