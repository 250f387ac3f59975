/*
 * Wraps a list of measurement series together with a status string.
 */
package com.galnono.common.connectors.netatmo;

import java.util.List;

public class NetatmoMeasureResponse {

	public List<NetatmoMeasureSerie> body;
	public String status;
	
}
