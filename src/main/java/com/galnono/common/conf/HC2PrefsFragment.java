package com.galnono.common.conf;

import com.galnono.common.AppResources;

@SuppressWarnings("unused")
public class HC2PrefsFragment extends BoxPrefsFragment {

    @Override
    public int getPrefsResId() {
        return AppResources.LayoutIds.prefs_hc2;
    }

}
