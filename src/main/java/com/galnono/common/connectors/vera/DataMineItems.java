/*
 * Named list type of DataMineItem, so the whole list has a concrete class of its own.
 */
package com.galnono.common.connectors.vera;

import java.util.ArrayList;

public class DataMineItems extends ArrayList<DataMineItem> {

	private static final long serialVersionUID = 1L;
	
}
