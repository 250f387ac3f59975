/*
 * Builds the text of a two-line smartwatch list row for a variables device, showing a single key =
 * value pair or a fixed message. The text is stored in mlayData before the parent updateWidget
 * runs.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevVariables;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

import java.util.Iterator;

public class Sw2ListVariables extends IHListItem {
    public Sw2ListVariables(IHListControl lc, int cid, int order, IHDevice dev) { super(lc, cid, order, dev); }

    @Override
    public void updateWidget(boolean withTriggerActions) {
        DevVariables vdev = (DevVariables) mDevice;
        String s = "";

        // A null or empty names set gives the fixed message. Otherwise only the first key of
        // getKeyValues is shown, in that map's iteration order, so the map is expected to hold at
        // least one entry whenever names exist.
        if (vdev.getNamesSet() == null || vdev.getNamesSet().size() <= 0) {
            s += "No variable defined";
        } else {
            Iterator<String> iter = vdev.getKeyValues().keySet().iterator();
            String key = iter.next();
            s += key + " = " + vdev.getKeyValues().get(key);
        }

        mlayData.put(AppResources.IdRes.notificationBody, s);
        super.updateWidget(withTriggerActions);
    }

    @Override
    public int getIconId() {
        return AppResources.DrawableRes.wid_variables;
    }

    @Override
    public int getLayoutId() {
        return AppResources.LayoutRes.smartwatch2_listitem_twolines;
    }
}
