/*
 * Supplies the Zipabox preference layout id to the shared box preference fragment.
 */
package com.galnono.common.conf;

import com.galnono.common.AppResources;

public class ZipaboxPrefsFragment extends BoxPrefsFragment {
    @Override
    public int getPrefsResId() {
        return AppResources.LayoutIds.prefs_zipabox;
    }
}
