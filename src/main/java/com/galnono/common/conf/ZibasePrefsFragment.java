/*
 * Supplies the Zibase preference layout id to the shared box preference fragment.
 */
package com.galnono.common.conf;

import com.galnono.common.AppResources;

public class ZibasePrefsFragment extends BoxPrefsFragment {
    @Override
    public int getPrefsResId() {
        return AppResources.LayoutIds.prefs_zibase;
    }
}
