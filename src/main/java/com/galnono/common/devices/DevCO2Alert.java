/*
 * Security sensor for a CO2 alert whose arming, trip and acknowledge behaviour come from
 * ASecuritySensor; it only adds the CO2 icon.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

public class DevCO2Alert extends ASecuritySensor {

    public DevCO2Alert(IHConnector conn, String id) {
        super(conn, id);
    }
    
    @Override
    public int getDefaultDeviceIcon() {
        // Default icon
        return IHMain.listIcon(mIHm.mCurIcons.DEV_CO2.list, 0);
    }

}
