/*
 * Maps a photo element's album, motion and time attributes as strings.
 */
package com.galnono.common.connectors.zibase;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="photo")
public class ZiPhoto {
	@Attribute(name="album") public String album;
	@Attribute(name="motion") public String motion;
	@Attribute(name="time") public String time;
}
