/*
 * Pressure item that writes the sensor value as body text before the base class builds the bundles
 * with the pressure icon.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevPressure;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListPressure extends IHListItem {

	public Sw2ListPressure(IHListControl control, int listItemPosition, int listItemId, IHDevice dev) {
		super(control, listItemPosition, listItemId, dev);
	}
	
	@Override
	public void updateWidget(boolean send) {
		// Get data
		DevPressure pressureDev = (DevPressure) mDevice;
		Double pressure = pressureDev.getValue();
		
		// 1013.8 gives "1013 " plus the index 6 unit; null gives "??" joined directly to the unit.
		String mainVal = pressure != null ? pressure.intValue() + " " + pressureDev.getUnit(6).getValue() : "??" + pressureDev.getUnit(6).getValue();

		mlayData.put(AppResources.IdRes.notificationBody, mainVal);

		// When triggered through the base class's observer handler this runs with send false, so
		// those updates only rebuild the bundles.
		super.updateWidget(send);
	} 
	
	@Override
	public int getIconId() {
		return AppResources.DrawableRes.wid_pressure;
	}
	
	@Override
	public int getLayoutId() {
		return AppResources.LayoutRes.smartwatch2_listitem_twolines;
	}
}
