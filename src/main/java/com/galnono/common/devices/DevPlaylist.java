/*
 * Playlist switch whose selected entry is sent to the connector as a multiswitch status, tracking
 * analytics on each send. Its own status is not tied to the displayed action.
 */
package com.galnono.common.devices;

import com.galnono.common.CustomAction;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IMultiSwitchHandler;

public class DevPlaylist extends DevMultiSwitch {
	
	public DevPlaylist(IHConnector connector, String name) {
		super(connector, name);
		
		// Multiswitches have their own "status", not linked to the displayed action.
		setStatusLinkedToAction(false);
	}

	/**
	 * Returns false, and skips analytics, when the connector fails the IMultiSwitchHandler check.
	 */
	@Override
	protected boolean sendStatusToBox(CustomAction status) {
		boolean result = false;
		if (checkConnector(IMultiSwitchHandler.class)){
			
			// Track usage for analytics.
			AnalyticsTracker.getInstance().trackPlaylist(this);
			
			result = ((IMultiSwitchHandler) mConn).setMultiSwitchStatus(this, status);
		}
		return result;
	}
	
	public int getDefaultDeviceIcon() {
		return IHMain.listIcon(mIHm.mCurIcons.DEV_PLAYLIST.list, 0);
	}
}
