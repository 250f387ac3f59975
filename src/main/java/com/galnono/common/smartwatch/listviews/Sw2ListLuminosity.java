/*
 * Light-level item that writes the sensor value as the body line, with no label prefix, before the
 * base class packs it with the luminosity icon.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevLuminosity;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListLuminosity extends IHListItem {

	public Sw2ListLuminosity(IHListControl control, int listItemPosition, int listItemId, IHDevice dev) {
		super(control, listItemPosition, listItemId, dev);
	}
	
	@Override
	public void updateWidget(boolean send) {
		// Get data
		DevLuminosity lumDev = (DevLuminosity) mDevice;
		Double lum = lumDev.getValue();
		
		// 312.6 gives "312 " plus the index 13 unit; null gives "??" joined directly to the unit.
		String mainVal = lum != null ? lum.intValue() + " " + lumDev.getUnit(13).getValue() : "??" + lumDev.getUnit(13).getValue();

		mlayData.put(AppResources.IdRes.notificationBody, mainVal);

		// The base constructor also calls updateWidget, so this text is already in place when the
		// first bundles are built.
		super.updateWidget(send);
	} 
	
	@Override
	public int getIconId() {
		return AppResources.DrawableRes.sensor_lum;
	}
	
	@Override
	public int getLayoutId() {
		return AppResources.LayoutRes.smartwatch2_listitem_twolines;
	}
}
