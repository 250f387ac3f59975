/*
 * Flood detector security sensor that only supplies its default icon, entry 0 of the flood icon
 * list.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

/**
 * An GalnoNo device of type flood detector
 *
 */
public class DevFlood extends ASecuritySensor {
	public DevFlood(IHConnector c, String id) {
		super(c, id);
	}

	@Override
	public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_FLOOD.list, 0);
	}
}
