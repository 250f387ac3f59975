/*
 * Plain holder for an action reply's execution time and status, both kept as strings.
 */
package com.galnono.common.connectors.netatmo;

public class NetatmoActionResponse {
	public String time_exec;
	public String status;
}
