/*
 * Humidity item that writes an "H : " body line from the sensor value, then lets the base class
 * rebuild the bundles with the humidity icon.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevHygrometry;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListHygrometry extends IHListItem {

	public Sw2ListHygrometry(IHListControl control, int listItemPosition, int listItemId, IHDevice dev) {
		super(control, listItemPosition, listItemId, dev);
	}
	
	@Override
	public void updateWidget(boolean send) {
		// Get data
		DevHygrometry hygrometryDev = (DevHygrometry) mDevice;
		Double hygro = hygrometryDev.getValue();
		
		// 45.8 becomes "H : 45 " plus the index 4 unit; null gives "H : ??" with the unit directly
		// after.
		String mainVal = "H : " + (hygro != null ? hygro.intValue() + " " + hygrometryDev.getUnit(4).getValue() : "??" + hygrometryDev.getUnit(4).getValue());

		// The body must be stored before super.updateWidget runs, because the base class copies
		// the map into bundles at that call and a later put would not be sent.
		mlayData.put(AppResources.IdRes.notificationBody, mainVal);

		super.updateWidget(send);
	} 
	
	@Override
	public int getIconId() {
		return AppResources.DrawableRes.sensor_hum;
	}
	
	@Override
	public int getLayoutId() {
		return AppResources.LayoutRes.smartwatch2_listitem_twolines;
	}
}
