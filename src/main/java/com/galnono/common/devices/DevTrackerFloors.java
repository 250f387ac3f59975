/*
 * Floors tracker built on ADevFlexFitbitTracker, created with 25, that is also an
 * ISimpleSensorDevice through inherited members and shows its count as a whole number.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;

/**
 * Floors tracker device.
 *
 */
public class DevTrackerFloors extends ADevFlexFitbitTracker implements ISimpleSensorDevice {
    public DevTrackerFloors(IHConnector aConn, String aName) {
        super(aConn, aName, 25);
    }

    @Override
    public String getValueOfUnit(Unit unit) {
        String ret;
        if (getValue() != null) {
            // intValue drops the fraction, e.g. 12.9 shows as "12"; null when there is no value.
            ret = String.valueOf(getValue().intValue());
        } else {
            ret = null;
        }
        return ret;
    }

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_FLOORS.list, 0);
    }
}
