/*
 * A list of plants that also carries a jsonContent string.
 */
package com.galnono.common.connectors.koubachi;

import java.util.ArrayList;

public class KoubachiPlantsList extends ArrayList<KoubachiPlant> {
	private static final long serialVersionUID = 1L;

	public String jsonContent;
}
