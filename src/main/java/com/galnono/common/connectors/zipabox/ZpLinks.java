package com.galnono.common.connectors.zipabox;

import java.util.ArrayList;

public class ZpLinks extends ArrayList<ZpLink> {

	/**
	 * Search for a link based on the name of the attribute. The attribute name
	 * must be matched, ignoring case.
	 */
	public ZpLink getLinkByAttrName(String attrName) {
		ZpLink retVal = null;
		if (this.size() > 0) {
			for (ZpLink el : this) {
				// Every link needs a non-null attrName, or this throws NullPointerException; the
				// first match in list order wins.
				if (el.getAttrName().equalsIgnoreCase(attrName)) {
					retVal = el;
					break;
				}
			}
		}
		return retVal;
	}

	/**
	 * Search for a link based on the end string of the attribute.<br>
	 * The search is done trying rules in the following order:
	 * <ol>
	 * <li>The attribute name must be matched, ignoring case</li>
	 * <li>The endString string must be preceded by '_' character</li>
	 * </ol>
	 */
	public ZpLink getLinkByAttrNameEnd(String endString) {
		ZpLink retVal = null;
		if (this.size() > 0) {
			for (ZpLink el : this) {
				if (el.getAttrName().equalsIgnoreCase(endString)) {
					retVal = el;
					break;
				}
			}
			// No link was found, try harder
			if (retVal == null) {
				for (ZpLink el : this) {
					// The suffix match is case-sensitive, unlike the first pass; e.g. "temp"
					// matches "room_temp" but not "roomtemp".
					if (el.getAttrName().endsWith("_" + endString)) {
						retVal = el;
						break;
					}
				}
			}
		}
		return retVal;
	}
	
}
