/*
 * Builds the text of a two-line smartwatch list row for a UV device from its reading and unit. The
 * text is put in mlayData before the parent updateWidget runs.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevUV;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListUV extends IHListItem {
    public Sw2ListUV(IHListControl lc, int cid, int order, IHDevice dev) { super(lc, cid, order, dev); }

    @Override
    public void updateWidget(boolean withTriggerActions) {
        DevUV uvDev = (DevUV) mDevice;
        String s = "";

        Double value = uvDev.getValue();
        if (value != null) {
            // The reading is truncated to an int, e.g. 6.8 shows "6 " followed by the unit text. A
            // null reading shows "?? " plus the unit.
            s += String.valueOf(value.intValue()) + " " + uvDev.getUnit(15).getValue();
        } else {
            s += "?? " + uvDev.getUnit(15).getValue();
        }

        mlayData.put(AppResources.IdRes.notificationBody, s);
        super.updateWidget(withTriggerActions);
    }

    @Override
    public int getIconId() {
        return AppResources.DrawableRes.sensor_uv;
    }

    @Override
    public int getLayoutId() {
        return AppResources.LayoutRes.smartwatch2_listitem_twolines;
    }
}
