/*
 * Maps an e element that describes one device. The attributes c, t and i are required. The
 * attributes p, m2, c1, c2 and f are optional. The display name comes from the child element n
 * rather than from an attribute.
 */
package com.galnono.common.connectors.zibase;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="e")
public class ZiDevice {
	@Attribute(name="p", required=false, empty="") public String protocol;
	@Attribute(name="c") public String devid;
	@Attribute(name="t") public String type;
	@Attribute(name="i") public String image;
	@Attribute(name="m2", required=false, empty="") public String m2;
	@Attribute(name="c1", required=false, empty="") public String c1;
	@Attribute(name="c2", required=false, empty="") public String c2;
	@Attribute(name="f", required=false, empty="") public String directory; 

	@Element(name="n") public String name;
}
