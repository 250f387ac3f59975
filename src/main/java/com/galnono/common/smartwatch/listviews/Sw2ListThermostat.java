/*
 * Builds the text of a two-line smartwatch list row for a thermostat from its set point and, when
 * the device supports it, its mode. The text goes into mlayData before the parent updateWidget
 * runs.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListThermostat extends IHListItem {
    public Sw2ListThermostat(IHListControl lc, int cid, int order, IHDevice dev) { super(lc, cid, order, dev); }

    @Override
    public void updateWidget(boolean withTriggerActions) {
        DevThermostat dev = (DevThermostat) mDevice;
        String s = "";

        Double tempValue = dev.getSetPoint();
        if (tempValue != null) {
            // A null set point adds nothing, so the text can start with " / Mode : " or be empty.
            s += "Set : " + String.format("%.1f", tempValue) + dev.getUnit(1).getValue();
        }
        // The mode is appended only when the device reports that it is mode-capable and getMode
        // returns non-null.
        if (dev.isModeCapable() && dev.getMode() != null) {
            s += " / Mode : " + dev.getMode().getName();
        }

        mlayData.put(AppResources.IdRes.notificationBody, s);
        super.updateWidget(withTriggerActions);
    }

    @Override
    public int getIconId() {
        return AppResources.DrawableRes.wid_thermostat;
    }

    @Override
    public int getLayoutId() {
        return AppResources.LayoutRes.smartwatch2_listitem_twolines;
    }
}
