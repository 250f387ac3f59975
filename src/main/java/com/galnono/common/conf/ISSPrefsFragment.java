/*
 * Supplies the prefs_iss resource to the shared box preferences screen.
 */
package com.galnono.common.conf;

import com.galnono.common.AppResources;

public class ISSPrefsFragment extends BoxPrefsFragment
{
	@Override
    public int getPrefsResId() { return AppResources.LayoutIds.prefs_iss; }
}
