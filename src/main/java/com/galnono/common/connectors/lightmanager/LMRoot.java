/*
 * Maps the lightman root element. It holds zones, top-level actuators and an optional lightscenes
 * element. Any of these may be absent and left null.
 */
package com.galnono.common.connectors.lightmanager;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="lightman")
public class LMRoot {
	
	@ElementList(inline=true, required=false)
	public List<LMZone> zones;
	
	@ElementList(inline=true, required=false)
	public List<LMActuator> actuators;
	
	@Element(required=false)
	public LMScenes lightscenes;
}
