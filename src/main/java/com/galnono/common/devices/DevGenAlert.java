package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

/**
 * An GalnoNo device of type general alert sensor
 *
 */
public class DevGenAlert extends ASecuritySensor {
	public DevGenAlert(IHConnector c, String id) {
		super(c, id);
	}

	@Override
	public int getDefaultDeviceIcon() {
        // Default icon is the first entry of the current set's general alert list.
        return IHMain.listIcon(mIHm.mCurIcons.DEV_GENALERT.list, 0);
	}
}
