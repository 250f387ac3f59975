package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

/**
 * An GalnoNo device of type gas alert detector
 *
 */
public class DevGasAlert extends ASecuritySensor {
	public DevGasAlert(IHConnector c, String id) {
		super(c, id);
	}

	@Override
	public int getDefaultDeviceIcon() {
        // Default icon is the first entry of the current set's gas alert list.
        return IHMain.listIcon(mIHm.mCurIcons.DEV_GASALERT.list, 0);
	}
}
