/*
 * Maps a var element: attribute num goes to varId and attribute val goes to value.
 */
package com.galnono.common.connectors.zibase;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="var")
public class ZiVariable {
	@Attribute(name="num") public String varId;
	@Attribute(name="val") public String value;
}
