/*
 * Holds a timer's id, name, type, integer enabled value, last and next run, days of the week and
 * time.
 */
package com.galnono.common.connectors.vera;

public class VeraSceneTimer {
	public int id;
	public String name;
	public String type;
	public int enabled;
	public String last_run;
	public String days_of_week;
	public String time;
	public int next_run;
}
