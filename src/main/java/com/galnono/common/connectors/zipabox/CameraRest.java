/*
 * Holds a camera's identifiers, stream, snapshot and credential strings.
 */
package com.galnono.common.connectors.zipabox;

public class CameraRest {

	public String uuid;
	public String name;
	
	public String hiQualityStream;
	public String mjpegUrl;
	
	public String snapshot;
	
	public String username;
	public String password;
	
}
