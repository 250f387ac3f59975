/*
 * Holds an actuator's commands inline; the list is optional, so it may be null.
 */
package com.galnono.common.connectors.lightmanager;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="commandlist")
public class LMCommandList {
	
	@ElementList(inline=true, required=false)
	public List<LMCommand> commands;
}
