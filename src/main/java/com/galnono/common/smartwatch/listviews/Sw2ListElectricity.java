/*
 * Power meter item that combines current power and total consumption in one body line, built
 * before the base class packs the layout bundles.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevElectricity;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListElectricity extends IHListItem {

	public Sw2ListElectricity(IHListControl control, int listItemPosition, int listItemId, IHDevice dev) {
		super(control, listItemPosition, listItemId, dev);
	}
	
	@Override
	public void updateWidget(boolean send) {
		// Get data
		DevElectricity powDev = (DevElectricity) mDevice;
		Double power = powDev.getCurPower();
		
		// Current power is truncated to an int; a null value becomes "?? " followed by the index 3
		// unit.
		String mainVal = (power != null) ? power.intValue() + " " + powDev.getUnit(3).getValue(): "?? " + powDev.getUnit(3).getValue();
		Double val = powDev.getConsoTotal();
		// With power 1234.9 and a total of 56.5 the text is "1234 ", unit 3, " - 56.5 ", then unit
		// 12; a null total leaves only the power part.
		String text = val != null ? mainVal + " - " + val.toString() + " " + powDev.getUnit(12).getValue() : mainVal;

		mlayData.put(AppResources.IdRes.notificationBody, text);

		super.updateWidget(send);
	} 
	
	@Override
	public int getIconId() {
		return AppResources.DrawableRes.sensor_current;
	}
	
	@Override
	public int getLayoutId() {
		return AppResources.LayoutRes.smartwatch2_listitem_twolines;
	}
}
