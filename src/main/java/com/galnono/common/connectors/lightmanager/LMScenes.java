/*
 * Holds scene elements inline; the list is optional, so it may be null.
 */
package com.galnono.common.connectors.lightmanager;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="lightscenes")
public class LMScenes {
	
	@ElementList(inline=true, required=false)
	public List<LMScene> scenes;
}
