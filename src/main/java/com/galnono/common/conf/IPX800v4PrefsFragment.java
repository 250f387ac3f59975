/*
 * Supplies the prefs_ipx800v4 resource to the shared box preferences screen.
 */
package com.galnono.common.conf;

import com.galnono.common.AppResources;

public class IPX800v4PrefsFragment extends BoxPrefsFragment
{
	@Override
    public int getPrefsResId() { return AppResources.LayoutIds.prefs_ipx800v4; }
}
