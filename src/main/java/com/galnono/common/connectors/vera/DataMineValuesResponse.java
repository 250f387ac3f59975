/*
 * Holds an overall min and max as Long values, plus the list of series.
 */
package com.galnono.common.connectors.vera;

import java.util.List;

public class DataMineValuesResponse {
	public Long min;
	public Long max;
	public List<DataMineSerie> series;
}
