/*
 * Holds a scene's uuid, name and description strings.
 */
package com.galnono.common.connectors.zipabox;

public class SceneRest {

	public String uuid;
	public String name;
	public String description;
	
}
