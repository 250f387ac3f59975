/*
 * Maps an m macro element: the id and icon attributes, the optional f attribute, and the name from
 * child element n.
 */
package com.galnono.common.connectors.zibase;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="m")
public class ZiMacro {
	
	@Attribute(name="id") public String id;
	@Attribute(name="icon") public String icon;
	@Attribute(name="f", required=false, empty="") public String directory; 

	@Element(name="n") public String name;
}
