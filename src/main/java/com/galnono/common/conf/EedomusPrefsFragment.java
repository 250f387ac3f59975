/*
 * Supplies the eedomus preference layout to the shared box preferences fragment.
 */
package com.galnono.common.conf;

import com.galnono.common.AppResources;

@SuppressWarnings("unused")
public class EedomusPrefsFragment extends BoxPrefsFragment {

    @Override
    public int getPrefsResId() {
        return AppResources.LayoutIds.prefs_eedomus;
    }

}
