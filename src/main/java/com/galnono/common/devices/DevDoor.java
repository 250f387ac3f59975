package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

/**
 * An GalnoNo device of type door detector
 *
 */
public class DevDoor extends ASecuritySensor {
	public DevDoor(IHConnector c, String id) {
		super(c, id);
	}

	@Override
	public int getDefaultDeviceIcon() {
		// Default icon is the first entry of the current set's door list.
		return IHMain.listIcon(mIHm.mCurIcons.DEV_DOOR.list, 0);
	}
}
