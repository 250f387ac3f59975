/*
 * Calories tracker built on ADevFlexFitbitTracker, created with 22, that shows its value as a
 * whole number and uses the calories icon.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

/**
 * Calories tracker device.
 *
 */
public class DevTrackerCalories extends ADevFlexFitbitTracker {
    public DevTrackerCalories(IHConnector aConn, String aName) {
        super(aConn, aName, 22);
    }

    @Override
    public String getValueOfUnit(Unit unit) {
        String ret;
        if (getValue() != null) {
            // intValue truncates, so 1834.7 shows as "1834"; null when there is no value.
            ret = String.valueOf(getValue().intValue());
        } else {
            ret = null;
        }
        return ret;
    }

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_CALORIES.list, 0);
    }
}
