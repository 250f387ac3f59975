/*
 * Motion sensor that takes all its behaviour from ASecuritySensor and only picks entry 2 of the
 * motion icon list as its default icon.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

public class DevMotion extends ASecuritySensor {
    public DevMotion(IHConnector container, String id) {
        super(container, id);
    }

    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_MOTION.list, 2);
    }
}
