/*
 * Pairs a command name with its param string; both elements are required.
 */
package com.galnono.common.connectors.lightmanager;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="command")
public class LMCommand {
	
	@Element
	public String name;
	
	@Element
	public String param;
}
