/*
 * Holds a list of logged entries together with prev and next strings.
 */
package com.galnono.common.connectors.zipabox;

import java.util.List;

public class ZpLogResponse {
	public List<ZpLogValue> values;
	public String prev;
	public String next;
	
}
