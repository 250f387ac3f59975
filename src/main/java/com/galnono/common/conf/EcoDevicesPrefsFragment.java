/*
 * Supplies the eco devices preference layout to the shared box preferences fragment.
 */
package com.galnono.common.conf;

import com.galnono.common.AppResources;

@SuppressWarnings("unused")
public class EcoDevicesPrefsFragment extends BoxPrefsFragment {

    @Override
    public int getPrefsResId() {
        return AppResources.LayoutIds.prefs_ecodev;
    }

}
