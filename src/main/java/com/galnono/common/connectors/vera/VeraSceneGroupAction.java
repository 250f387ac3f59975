/*
 * One action: service, action name, device as a string, and its arguments.
 */
package com.galnono.common.connectors.vera;

import java.util.List;

public class VeraSceneGroupAction {
	public String service;
	public String action;
	public String device;
	public List<VeraActionArgument> arguments;	
}
