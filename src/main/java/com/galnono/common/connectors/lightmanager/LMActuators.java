/*
 * Lists a zone's actuators. The elements are inline, and the list is optional, so it may be null.
 */
package com.galnono.common.connectors.lightmanager;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="actuators")
public class LMActuators {
	
	@ElementList(inline=true, required=false)
	public List<LMActuator> actuators;
}
