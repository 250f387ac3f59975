/*
 * Settings fragment whose screen comes from LayoutIds.prefs_ctrlableui6; all other behaviour is
 * inherited from BoxPrefsFragment.
 */
package com.galnono.common.conf;

import com.galnono.common.AppResources.LayoutIds;

public class CtrlableUI6PrefsFragment extends BoxPrefsFragment {

	@Override
	public int getPrefsResId() {
		return LayoutIds.prefs_ctrlableui6;
	}
	
}
