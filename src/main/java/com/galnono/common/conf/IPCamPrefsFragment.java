/*
 * Supplies the prefs_ipcam resource to the shared box preferences screen.
 */
package com.galnono.common.conf;

import com.galnono.common.AppResources;

public class IPCamPrefsFragment extends BoxPrefsFragment
{
	@Override
    public int getPrefsResId() { return AppResources.LayoutIds.prefs_ipcam; }
}
