/*
 * Rain gauge item that combines instant and accumulated rainfall in one body line, then hands off
 * to the base class with the rain icon.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevRain;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListRain extends IHListItem {

	public Sw2ListRain(IHListControl control, int listItemPosition, int listItemId, IHDevice dev) {
		super(control, listItemPosition, listItemId, dev);
	}
	
	@Override
	public void updateWidget(boolean send) {
		// Get data
		DevRain pDev = (DevRain) mDevice;
		Double val = pDev.getInstantRain();
		
		// Instant rain is truncated to an int; null gives "?? " and the index 7 unit.
		String mainVal = (val != null) ? val.intValue() + " " + pDev.getUnit(7).getValue(): "?? " + pDev.getUnit(7).getValue();
		// The same variable is reused for the accumulated total, which is printed with
		// Double.toString rather than truncated.
		val = pDev.getAccuRain();
		// With 2.7 and 14.5 the text is "2 ", unit 7, " - 14.5 ", then unit 8; a null total leaves
		// only the instant part.
		String text = val != null ? mainVal + " - " + val.toString() + " " + pDev.getUnit(8).getValue() : mainVal;

		mlayData.put(AppResources.IdRes.notificationBody, text);

		super.updateWidget(send);
	} 
	
	@Override
	public int getIconId() {
		return AppResources.DrawableRes.wid_rain;
	}
	
	@Override
	public int getLayoutId() {
		return AppResources.LayoutRes.smartwatch2_listitem_twolines;
	}
}
