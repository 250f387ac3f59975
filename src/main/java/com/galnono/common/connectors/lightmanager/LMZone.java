/*
 * Maps a zone element whose zonename becomes name, holding its actuators.
 */
package com.galnono.common.connectors.lightmanager;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="zone")
public class LMZone {

	@Element(name="zonename")
	public String name;
	
	@Element
	public LMActuators actuators;	
}
