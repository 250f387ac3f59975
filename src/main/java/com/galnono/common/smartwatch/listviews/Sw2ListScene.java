/*
 * Scene item with a fixed scene icon and the simple layout; no body text is set, so only the
 * device-name header and the icon are sent.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListScene extends IHListItem {

	public Sw2ListScene(IHListControl control, int listItemPosition, int listItemId, IHDevice dev) {
		super(control, listItemPosition, listItemId, dev);
	}
	
	@Override
	public int getIconId() {
		return AppResources.DrawableRes.wid_scene;
	}
	
	@Override
	public int getLayoutId() {
		return AppResources.LayoutRes.smartwatch2_listitem_simple;
	}
}
