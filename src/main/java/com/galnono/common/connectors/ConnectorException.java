/*
 * Checked exception that carries a ConnectorError built from the failing connector's name, unique
 * id and instance name, plus the message and code.
 */
package com.galnono.common.connectors;

public class ConnectorException extends Exception {

	private static final long serialVersionUID = 1L;
	private ConnectorError connErr;
	
	public ConnectorException(IHConnector conn, String message, int errorCode) {
		super(message);
		connErr = null;
		if (conn != null) {
			connErr = new ConnectorError(conn.getName(), conn.getUniqueId(), conn.getInstanceName(), message, errorCode);
		} else {
			connErr = new ConnectorError(null, null, null, message, errorCode);
		}
	}

	public ConnectorException(IHConnector conn, String message) {
		this(conn, message, 0);
	}

	public ConnectorError getConnectorError() {
		return connErr;
	}

	/**
	 * Replaces the three identity fields of the carried error and keeps its message, code and
	 * date.
	 */
	public void setConnector(IHConnector innerConn) {
		if (connErr != null) {
			connErr.connectorId = innerConn.getUniqueId();
			connErr.connectorName = innerConn.getInstanceName();
			connErr.connector = innerConn.getName();
		}
	}

}
