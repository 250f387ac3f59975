/*
 * Maps a camera XML element with Simple XML. Its seven identity and network attributes are
 * required. The f attribute and the photo children are optional, so a camera without them still
 * parses.
 */
package com.galnono.common.connectors.zibase;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="camera")
public class ZiCamera {

	@Attribute(name="model") public String model;
	@Attribute(name="num") public String num;
	@Attribute(name="sensitivity") public String sensitivity;
	@Attribute(name="cameraId") public String cameraId;
	@Attribute(name="cameraId2") public String cameraId2;
	@Attribute(name="camip") public String camip;
	@Attribute(name="upnp") public String upnp;
	
	@Attribute(name="f", required=false, empty="") public String directory;
	/**
	 * Inline list, so photo elements sit directly inside camera with no wrapper element.
	 */
	@ElementList(inline=true, required=false) public List<ZiPhoto> photos;
}
