/*
 * Builds the text of a two-line smartwatch list row for a wind device from its speed, unit and
 * optional direction. The text goes into mlayData before the parent updateWidget runs.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevWind;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListWind extends IHListItem {
    public Sw2ListWind(IHListControl lc, int cid, int order, IHDevice dev) { super(lc, cid, order, dev); }

    @Override
    public void updateWidget(boolean withTriggerActions) {
        DevWind winDev = (DevWind) mDevice;
        String s = "";

        Double value = winDev.getValue();
        if (value != null) {
            // Speed is formatted to one decimal in the default locale, e.g. 12.34 becomes "12.3"
            // followed by the unit text. A null speed gives "??" plus the unit.
            s += String.format("%.1f", value) + winDev.getUnit(9).getValue();
        } else {
            s += "??" + winDev.getUnit(9).getValue();
        }

        String direction = winDev.getDirection();
        if (direction != null) {
            // Direction is appended after " - " only when non-null, e.g. a direction of "N" ends
            // the text with " - N".
            s += " - " + direction;
        }

        mlayData.put(AppResources.IdRes.notificationBody, s);
        super.updateWidget(withTriggerActions);
    }

    @Override
    public int getIconId() {
        return AppResources.DrawableRes.wid_wind;
    }

    @Override
    public int getLayoutId() {
        return AppResources.LayoutRes.smartwatch2_listitem_twolines;
    }
}
