/*
 * Settings fragment whose screen comes from LayoutIds.prefs_ctrlable; all other behaviour is
 * inherited from BoxPrefsFragment.
 */
package com.galnono.common.conf;

import com.galnono.common.AppResources.LayoutIds;

public class CtrlablePrefsFragment extends BoxPrefsFragment {

	@Override
	public int getPrefsResId() {
		return LayoutIds.prefs_ctrlable;
	}
	
}
