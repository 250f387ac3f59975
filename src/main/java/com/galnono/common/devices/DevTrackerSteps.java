/*
 * Steps tracker built on ADevFlexFitbitTracker, created with 21, that is also an
 * ISimpleSensorDevice through inherited members and shows its count as a whole number.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;

/**
 * Steps tracker device.
 *
 */
public class DevTrackerSteps extends ADevFlexFitbitTracker implements ISimpleSensorDevice {
    public DevTrackerSteps(IHConnector aConn, String aName) {
        super(aConn, aName, 21);
    }

    @Override
    public String getValueOfUnit(Unit unit) {
        String ret;
        if (getValue() != null) {
            // intValue drops the fraction, e.g. 8421.6 shows as "8421"; null when there is no
            // value.
            ret = String.valueOf(getValue().intValue());
        } else {
            ret = null;
        }
        return ret;
    }

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_FOOTSTEPS.list, 0);
    }
}
