package com.galnono.common.conf;

import com.galnono.common.AppResources.LayoutIds;

/**
 * MyFox preferences fragment class
 */
public class MyFoxPrefsFragment extends BoxPrefsFragment {
    /**
     * Get preferences resource ID
     * @return Preferences resource ID
     */
    @Override
    public int getPrefsResId() {return LayoutIds.prefs_myfox;}
}
