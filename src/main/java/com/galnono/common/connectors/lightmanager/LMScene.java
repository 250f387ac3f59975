/*
 * Maps a scene element with a name and a param holding its id.
 */
package com.galnono.common.connectors.lightmanager;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="scene")
public class LMScene {
	
	@Element
	public String name;
	
	@Element
	public String param;
	
	/**
	 * Takes the text after the first '='. Without one, indexOf returns -1 and the whole param is
	 * returned.
	 */
	public String getId() {
		return param.substring(param.indexOf("=") + 1);
	}
}
