/*
 * On/off switch item with no body text; the icon, rebuilt on each device change, shows the current
 * switch state.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListSwitch extends IHListItem {

	public Sw2ListSwitch(IHListControl control, int listItemPosition, int listItemId, IHDevice dev) {
		super(control, listItemPosition, listItemId, dev);
	}
	
	@Override
	public int getIconId() {
		DevSwitch swDev = (DevSwitch) mDevice;
		Boolean status = swDev.getStatus();
		// True picks the lit bulb; false and null both give the unlit bulb, unlike the sensor
		// items, which fall back to the base icon.
		return status != null ? (status ? AppResources.DrawableRes.wid_light_on : AppResources.DrawableRes.wid_light) : AppResources.DrawableRes.wid_light;
	}
	
	@Override
	public int getLayoutId() {
		return AppResources.LayoutRes.smartwatch2_listitem_simple;
	}
}
