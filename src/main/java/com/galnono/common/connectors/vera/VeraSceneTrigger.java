/*
 * Holds a trigger's name, template and device numbers, integer enabled value, last run, users and
 * arguments.
 */
package com.galnono.common.connectors.vera;

import java.util.List;

public class VeraSceneTrigger {	
	public String name;
	public int template;
	public int device;
	public int enabled;
	public String last_run;
	public String users;
	public List<VeraSceneTriggerArgument> arguments;
}
