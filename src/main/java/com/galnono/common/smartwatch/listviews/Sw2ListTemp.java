/*
 * Temperature item that writes a one-decimal reading as the body line before the base class adds
 * the temperature icon and packs the bundles.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListTemp extends IHListItem {

	public Sw2ListTemp(IHListControl control, int listItemPosition, int listItemId, IHDevice dev) {
		super(control, listItemPosition, listItemId, dev);
	}
	
	@Override
	public void updateWidget(boolean send) {
		// Get data
		DevTemperature tempDev = (DevTemperature) mDevice;
		Double temp = tempDev.getValue();
		
		// 21.46 gives "T : 21.5" plus the index 1 unit under the default locale; null drops the "T
		// : " label and gives "??" plus the unit.
		String mainVal = temp != null ? "T : " + String.format("%.1f",temp) + tempDev.getUnit(1).getValue(): "??" + tempDev.getUnit(1).getValue();

		mlayData.put(AppResources.IdRes.notificationBody, mainVal);

		super.updateWidget(send);
	} 
	
	@Override
	public int getIconId() {
		return AppResources.DrawableRes.sensor_temp;
	}
	
	@Override
	public int getLayoutId() {
		return AppResources.LayoutRes.smartwatch2_listitem_twolines;
	}
}
