/*
 * Multi-position switch item showing the current status name as body text; the icon depends only
 * on the device's class, not on its state.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevPilotWire;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListMultiSwitch extends IHListItem {

	public Sw2ListMultiSwitch(IHListControl control, int listItemPosition, int listItemId, IHDevice dev) {
		super(control, listItemPosition, listItemId, dev);
	}

	@Override
	public void updateWidget(boolean send) {
		// Get data
		DevMultiSwitch msDev = (DevMultiSwitch) mDevice;
		
		// Stays "??" when the device has no current status.
		String text = "??";
		if (msDev.getStatus() != null) {
			text = msDev.getStatus().getName();
		}

		mlayData.put(AppResources.IdRes.notificationBody, text);

		super.updateWidget(send);
	} 
	
	@Override
	public int getIconId() {
		// A DevPilotWire instance gets the heater icon; every other device shown by this item gets
		// the outlet icon.
		if (mDevice instanceof DevPilotWire) {
			return AppResources.DrawableRes.wid_heater;
		}
		
		return AppResources.DrawableRes.wid_outlet;
	}
	
	@Override
	public int getLayoutId() {
		return AppResources.LayoutRes.smartwatch2_listitem_twolines;
	}
}
