/*
 * Door sensor detail view: the inherited security view does the display, and this class supplies
 * only the open-door icon for the tripped state and the closed-door icon for the untripped state.
 */
package com.galnono.common.smartwatch.detailviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsDoor extends ADetailsSecurity {
	/* Simple door status display... */
	private static final String TAG = "IH_DetailsDoor";
	
	public DetailsDoor(IHDevice device, IHListControl listView) {
		super(device, listView);
	}

	/**
	 * Chosen by the parent view when the sensor reports tripped.
	 */
	@Override
	int getTrippedIcon() {
		return AppResources.DrawableRes.wid2_door_open;
	}
	
	@Override
	int getUntrippedIcon() {
		return AppResources.DrawableRes.wid2_door_closed;
	}
}
