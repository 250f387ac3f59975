/*
 * Supplies BoxPrefsFragment with the prefs_znxt resource for this connector's preferences.
 */
package com.galnono.common.conf;

import com.galnono.common.AppResources;

public class ZNXTPrefsFragment extends BoxPrefsFragment {

	@Override
	public int getPrefsResId() {
		return AppResources.LayoutIds.prefs_znxt;
	}
	
}
