/*
 * Maps a cal XML element: attribute num goes to calId and attribute val goes to value.
 */
package com.galnono.common.connectors.zibase;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="cal")
public class ZiCalendar {
	@Attribute(name="num") public String calId;
	@Attribute(name="val") public String value;
}
