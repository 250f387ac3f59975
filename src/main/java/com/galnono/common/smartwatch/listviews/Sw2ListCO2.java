/*
 * Supplies the CO₂ body line for a smartwatch list item: updateWidget stores the text in the
 * inherited layout map, then the base class packs that map and the CO₂ icon into the bundles for
 * the watch.
 */
package com.galnono.common.smartwatch.listviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevCO2;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class Sw2ListCO2 extends IHListItem {

	public Sw2ListCO2(IHListControl control, int listItemPosition, int listItemId, IHDevice dev) {
		super(control, listItemPosition, listItemId, dev);
	}
	
	@Override
	public void updateWidget(boolean send) {
		// Get data
		DevCO2 co2Dev = (DevCO2) mDevice;
		Double co2 = co2Dev.getValue();
		
		// A reading of 812.7 becomes "CO² : 812 " plus the index 2 unit, since intValue truncates;
		// null gives "CO² : ??" with the unit directly after.
		String mainVal = "CO\u00b2 : " + ((co2 != null) ? co2.intValue() + " " + co2Dev.getUnit(2).getValue() : "??" + co2Dev.getUnit(2).getValue());

		mlayData.put(AppResources.IdRes.notificationBody, mainVal);

		super.updateWidget(send);
	} 
	
	@Override
	public int getIconId() {
		return AppResources.DrawableRes.wid_co2;
	}
	
	@Override
	public int getLayoutId() {
		return AppResources.LayoutRes.smartwatch2_listitem_twolines;
	}
}
