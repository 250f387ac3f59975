/*
 * Maps an actuator element with a name and a command list using Simple XML annotations. The id and
 * the type are not stored in the XML; they are derived from the commands on first request and
 * cached in private fields. Callers then look up a command's full param string by param prefix or
 * by command name.
 */
package com.galnono.common.connectors.lightmanager;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="actuator")
public class LMActuator {
	
	@Element
	public String name;
	
	@Element
	public LMCommandList commandlist;
	
	private String id = null;
	private int type = -1;
	
	/**
	 * Values returned by getType.
	 */
	public static int TYPE_SWITCH = 1, TYPE_DIMMER = 2, TYPE_SHUTTER = 3;
	
	/**
	 * Splits each command's param on '&' and takes the text after "id=", so "cmd=on&id=12" yields
	 * "12". The break leaves only the inner loop, so a later command with an id overrides an
	 * earlier one. If no id is found, the value stays null and is searched for again on the next
	 * call.
	 */
	public String getId() {
		if (id == null && commandlist != null && commandlist.commands != null 
				&& commandlist.commands.size() > 0) {
			String[] parts;
			for (LMCommand cmd : commandlist.commands) {
				parts = cmd.param.split("\\&");
				for (String part : parts) {
					if (part.startsWith("id=")) {
						id = part.substring(part.indexOf("=") + 1);
						break;
					}
				}
			}
		}
		return id;
	}
	
	/**
	 * Walks the commands in order. The first command named "up" (any case) makes it a shutter. The
	 * first param containing "cmd=dim" makes it a dimmer. Otherwise it is a switch. With no
	 * commands it returns -1 without caching.
	 */
	public int getType() {
		if (type == -1 && commandlist != null && commandlist.commands != null 
				&& commandlist.commands.size() > 0) {
			for (LMCommand cmd : commandlist.commands) {
				if (cmd.name.equalsIgnoreCase("up")) {
					type = TYPE_SHUTTER;
					break;
				}
				else if (cmd.param.contains("cmd=dim")) {
					type = TYPE_DIMMER;
					break;
				}
			}
			if (type == -1)
				type = TYPE_SWITCH;
		}
		return type;
	}
	
	/**
	 * Returns the whole param of the first command whose param starts with the prefix, or null.
	 */
	public String getCommandFromPrefix(String prefix) {
		if (commandlist != null && commandlist.commands != null 
				&& commandlist.commands.size() > 0) {
			for (LMCommand cmd : commandlist.commands) {
				if (cmd.param.startsWith(prefix))
					return cmd.param;
			}
		}
		return null;
	}
	
	/**
	 * Matches command names ignoring case and returns that command's param, or null.
	 */
	public String getCommandFromName(String name) {
		if (commandlist != null && commandlist.commands != null 
				&& commandlist.commands.size() > 0) {
			for (LMCommand cmd : commandlist.commands) {
				if (cmd.name.equalsIgnoreCase(name))
					return cmd.param;
			}
		}
		return null;
	}
}
