package com.galnono.common.conf;

import com.galnono.common.AppResources.LayoutIds;

/**
 * Must stay listed in PrefsActivity.isValidFragment, or its header is rejected.
 */
public class NetatmoPrefsFragment extends BoxPrefsFragment {

    /**
     * Get preferences resource ID
     * @return Preferences resource ID
     */
    @Override
    public int getPrefsResId() {
        return LayoutIds.prefs_netatmo;
    }
}
