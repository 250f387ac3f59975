/*
 * Security sensor for smoke that adds only its default icon, the first entry of the smoke icon
 * list.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

public class DevSmoke extends ASecuritySensor {
	public DevSmoke(IHConnector host, String id) {
		super(host, id);
	}
	
	@Override
	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_SMOKE.list, 0);
	}
}
