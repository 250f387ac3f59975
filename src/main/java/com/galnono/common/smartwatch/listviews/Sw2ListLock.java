/*
 * Lock item whose icon reflects the locked status; with the simple layout and no body text, only
 * the name header and the icon are sent.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevLock;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListLock extends IHListItem {

	public Sw2ListLock(IHListControl control, int listItemPosition, int listItemId, IHDevice dev) {
		super(control, listItemPosition, listItemId, dev);
	}
	
	@Override
	public int getIconId() {
		DevLock secDev = (DevLock) mDevice;
		Boolean status = secDev.getStatus();
		// True shows locked, false unlocked, and null falls back to the base class's outlet icon.
		return status != null ? (status ? AppResources.DrawableRes.wid_locked : AppResources.DrawableRes.wid_unlocked) : super.getIconId();
	}
	
	@Override
	public int getLayoutId() {
		return AppResources.LayoutRes.smartwatch2_listitem_simple;
	}
}
