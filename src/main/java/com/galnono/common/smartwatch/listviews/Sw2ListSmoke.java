/*
 * Smoke detector item whose icon follows the tripped flag; it uses the simple layout without body
 * text, so only the header and the icon are sent.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListSmoke extends IHListItem {

	public Sw2ListSmoke(IHListControl control, int listItemPosition, int listItemId, IHDevice dev) {
		super(control, listItemPosition, listItemId, dev);
	}
	
	@Override
	public int getIconId() {
		ASecuritySensor secDev = (ASecuritySensor) mDevice;
		Boolean status = secDev.isTripped();
		// Tripped shows the fire icon, not tripped the no-fire icon, and null falls back to the
		// base class's outlet icon.
		return status != null ? (status ? AppResources.DrawableRes.wid_fire : AppResources.DrawableRes.wid_nofire) : super.getIconId();
	}
	
	@Override
	public int getLayoutId() {
		return AppResources.LayoutRes.smartwatch2_listitem_simple;
	}
}
