/*
 * Record of one connector failure: which connector and instance raised it, the message and numeric
 * code, when it happened, and two flags a handler can set.
 */
package com.galnono.common.connectors;

import java.util.Date;

public class ConnectorError {
	public boolean stopRefresh;
	public boolean reconfigRequired;
	public String connector;
	public String connectorId;
	public String connectorName;
	public String errorMessage;
	public int errorCode;
	public Date errDate;
	
	/**
	 * Both flags start false, and errDate is the moment of construction.
	 */
	public ConnectorError(String connector, String connectorId, String connectorName, String errorMessage, int errorCode) {
		this.stopRefresh = false;
		this.reconfigRequired = false;
		this.errDate = new Date();
		this.connector = connector;
		this.connectorId = connectorId;
		this.connectorName = connectorName;
		this.errorMessage = errorMessage;
		this.errorCode = errorCode;
	}
	
	/**
	 * Records error code 0.
	 */
	public ConnectorError(String connector, String connectorId, String connectorName, String errorMessage) {
		this(connector, connectorId, connectorName, errorMessage, 0);
	}
}
