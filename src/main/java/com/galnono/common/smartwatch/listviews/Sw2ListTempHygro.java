/*
 * Builds the text of a two-line smartwatch list row for a temperature and humidity device. The
 * text is stored in mlayData under the notification body id, and only after that is the parent
 * updateWidget called.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevTempHygro;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListTempHygro extends IHListItem {
    public Sw2ListTempHygro(IHListControl lc, int cid, int order, IHDevice dev) { super(lc, cid, order, dev); }

    @Override
    public void updateWidget(boolean withTriggerActions) {
        DevTempHygro tempHDev = (DevTempHygro) mDevice;
        String s = "";

        Double tempValue = tempHDev.getTempValue();
        if (tempValue != null) {
            // Temperature is rounded to one decimal in the default locale, e.g. 21.34 gives "T :
            // 21.3" followed by the unit text. A null value shows "??" plus the unit, with no
            // label.
            s += "T : " + String.format("%.1f", tempValue) + tempHDev.getUnit(1).getValue();
        } else {
            s += "??" + tempHDev.getUnit(1).getValue();
        }

        Double hvalue = tempHDev.getHygroValue();
        if (hvalue != null) {
            // Humidity is truncated, not rounded, so 55.9 shows as "55". A null humidity adds
            // nothing.
            s += " / H : " + String.valueOf(hvalue.intValue()) + tempHDev.getUnit(4).getValue();
        }

        mlayData.put(AppResources.IdRes.notificationBody, s);
        super.updateWidget(withTriggerActions);
    }

    @Override
    public int getIconId() {
        return AppResources.DrawableRes.sensor_temphum;
    }

    @Override
    public int getLayoutId() {
        return AppResources.LayoutRes.smartwatch2_listitem_twolines;
    }
}
