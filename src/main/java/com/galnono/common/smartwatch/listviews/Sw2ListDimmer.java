/*
 * Dimmer item that shows the dim level as body text and picks a lit or unlit bulb icon from the
 * on/off status; the base class rebuilds both on every device change.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListDimmer extends IHListItem {

	public Sw2ListDimmer(IHListControl control, int listItemPosition, int listItemId, IHDevice dev) {
		super(control, listItemPosition, listItemId, dev);
	}

	@Override
	public void updateWidget(boolean send) {
		// Get data
		DevDimmer dimmerDev = (DevDimmer) mDevice;
		Integer power = dimmerDev.getDimValue();
		
		// A level of 40 gives "40 %"; null gives "?? %".
		String text = power != null ? power + " %" : "?? %";

		mlayData.put(AppResources.IdRes.notificationBody, text);

		super.updateWidget(send);
	} 
	
	@Override
	public int getIconId() {
		// The device must work both as a DevDimmer in updateWidget and as a DevSwitch here, or one
		// of the casts throws ClassCastException.
		DevSwitch swDev = (DevSwitch) mDevice;
		Boolean status = swDev.getStatus();
		// True picks the lit icon; false and null both fall back to the unlit one.
		return status != null ? (status ? AppResources.DrawableRes.wid_light_on : AppResources.DrawableRes.wid_light) : AppResources.DrawableRes.wid_light;
	}
	
	@Override
	public int getLayoutId() {
		return AppResources.LayoutRes.smartwatch2_listitem_twolines;
	}
}
