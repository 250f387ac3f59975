package com.galnono.common.conf;

import com.galnono.common.AppResources.LayoutIds;

/**
 * Opening this screen from a header works only while PrefsActivity.isValidFragment lists this
 * class.
 */
public class NexusBridgePrefsFragment extends BoxPrefsFragment {
    /* ---------------------------------------- */
    /* --- Generic Methods                    -- */
    /* ---------------------------------------- */

    /**
     * Get preferences resource ID
     * @return Preferences resource ID
     */
    @Override
    public int getPrefsResId() {
        return LayoutIds.prefs_nexusbridge;
    }
}
