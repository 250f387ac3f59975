/*
 * Shutter item showing an opened percentage or a closed label as body text, with an icon chosen
 * from the same position value.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListShutter extends IHListItem {

	public Sw2ListShutter(IHListControl control, int listItemPosition, int listItemId, IHDevice dev) {
		super(control, listItemPosition, listItemId, dev);
	}
	
	@Override
	public void updateWidget(boolean send) {
		// Get data
		DevShutter shutterDev = (DevShutter) mDevice;
		Integer pos = shutterDev.getPosition();
		
		String txt;
		
		// A positive position such as 50 gives the opened string followed by " : 50 %"; zero or
		// below gives the closed string.
		if (pos != null) {
			if (pos > 0) {
				txt = mControl.getCtx().getString(AppResources.StringRes.opened) + " : " + pos.toString() + " %";
			} else {
				txt = mControl.getCtx().getString(AppResources.StringRes.closed);
			}
		} else {
			// This fallback is a fixed literal, not a localized resource like the other two texts.
			txt = "Unknown status";
		}
		
		mlayData.put(AppResources.IdRes.notificationBody, txt);

		super.updateWidget(send);
	}
	
	@Override
	public int getIconId() {
		// Reads the position again instead of reusing updateWidget's value, since the base class
		// calls getIconId on its own while building the icon bundle.
		Integer pos = ((DevShutter) mDevice).getPosition();
		
		if (pos != null) {
			// Only exactly 0 and 100 get dedicated icons; 50, negative values and null all fall
			// through to the generic shutter icon.
			if (pos == 0)
				return AppResources.DrawableRes.wid_shutter_close;
			else if (pos == 100)
				return AppResources.DrawableRes.wid_shutter_opened;
		}
		return AppResources.DrawableRes.wid_shutter;
	}
	
	@Override
	public int getLayoutId() {
		return AppResources.LayoutRes.smartwatch2_listitem_twolines;
	}
}
