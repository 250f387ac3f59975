/*
 * Supplies BoxPrefsFragment with the prefs_wizzconso resource that defines this connector's
 * preferences screen.
 */
package com.galnono.common.conf;

import com.galnono.common.AppResources;

public class WizzConsoPrefsFragment extends BoxPrefsFragment {

	@Override
	public int getPrefsResId() {
		return AppResources.LayoutIds.prefs_wizzconso;
	}

}
