/*
 * Noise sensor item that writes the level as the body line, then lets the base class build the
 * bundles with the decibel icon.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevNoise;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListNoise extends IHListItem {

	public Sw2ListNoise(IHListControl control, int listItemPosition, int listItemId, IHDevice dev) {
		super(control, listItemPosition, listItemId, dev);
	}
	
	@Override
	public void updateWidget(boolean send) {
		// Get data
		DevNoise noiseDev = (DevNoise) mDevice;
		Double noise = noiseDev.getValue();
		
		// 54.3 gives "54 " plus the index 5 unit; null gives "?? " with a space before the unit.
		String mainVal = (noise != null ? noise.intValue() + " " + noiseDev.getUnit(5).getValue() : "?? " + noiseDev.getUnit(5).getValue());

		mlayData.put(AppResources.IdRes.notificationBody, mainVal);

		// Must follow the put above, since the base class copies the layout map into bundles here
		// and sends them only when send is true.
		super.updateWidget(send);
	}

	@Override
	public int getIconId() {
		return AppResources.DrawableRes.wid_decibel;
	}

	@Override
	public int getLayoutId() {
		return AppResources.LayoutRes.smartwatch2_listitem_twolines;
	}
}
