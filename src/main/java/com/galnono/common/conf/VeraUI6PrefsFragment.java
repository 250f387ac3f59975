/*
 * Supplies BoxPrefsFragment with the prefs_veraui6 preferences resource for this connector.
 */
package com.galnono.common.conf;

import com.galnono.common.AppResources;

public class VeraUI6PrefsFragment extends BoxPrefsFragment {

	@Override
	public int getPrefsResId() {
		return AppResources.LayoutIds.prefs_veraui6;
	}
	
}
