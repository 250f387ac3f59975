/*
 * Holds a call result: a success flag plus the transcationId string.
 */
package com.galnono.common.connectors.zipabox;

public class ZpResponse {
	public boolean success;
	public String transcationId;
}
