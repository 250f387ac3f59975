/*
 * Supplies the prefs_klickh resource to the shared box preferences screen.
 */
package com.galnono.common.conf;

import com.galnono.common.AppResources;

public class KlickHPrefsFragment extends BoxPrefsFragment
{
	@Override
    public int getPrefsResId() { return AppResources.LayoutIds.prefs_klickh; }
}
