/*
 * Named list type for collecting ConnectorError records; it adds nothing to ArrayList.
 */
package com.galnono.common.connectors;

import java.util.ArrayList;

public class ConnectorErrors extends ArrayList<ConnectorError> {

	private static final long serialVersionUID = 1L;
	
}
