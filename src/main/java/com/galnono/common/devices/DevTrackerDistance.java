/*
 * Distance tracker built on ADevFlexFitbitTracker, created with 23, that shows its value with one
 * decimal and uses the distance icon.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

/**
 * Distance tracker device.
 *
 */
public class DevTrackerDistance extends ADevFlexFitbitTracker {
    public DevTrackerDistance(IHConnector aConn, String aName) {
        super(aConn, aName, 23);
    }

    @Override
    public String getValueOfUnit(Unit unit) {
        String ret;
        if (getValue() != null) {
            // Default-locale format with one decimal, e.g. 5.26 shows as "5.3"; null when empty.
            ret = String.format("%.1f", getValue());
        } else {
            ret = null;
        }
        return ret;
    }

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_DISTANCE.list, 0);
    }
}
