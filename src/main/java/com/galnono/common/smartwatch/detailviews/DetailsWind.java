/*
 * Wind sensor detail view that gives its simple-sensor base the wind icon and writes the speed and
 * the direction into the first value field.
 */
package com.galnono.common.smartwatch.detailviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevWind;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

/**
 * Details of the wind sensor device.
 */
public class DetailsWind extends ADetailsSimpleSensor {
	
	public DetailsWind(IHDevice pDevice, IHListControl pExtension) {
		super(pDevice, pExtension);
	}
	
	@Override
	public void updateView() {

		DevWind dev = (DevWind)mDevice;
		String textToDisplay;
		Double devValue = dev.getValue();
		// Speed uses one decimal in the default locale plus the unit for index 9, so 12.34 shows
		// as "12.3" plus the unit; a null speed shows "??" plus the unit.
		if (devValue != null)
			textToDisplay = String.format("%.1f", devValue) + dev.getUnit(9).getValue();
		else
			textToDisplay = "??" + dev.getUnit(9).getValue();
		// The direction always goes on a second line, even when the speed is missing.
		textToDisplay += "\n" + dev.getDirection();
		
		mExtension.ihSendText(AppResources.IdRes.txtval1, textToDisplay);
	}
	
	@Override
	int getSensorIcon() {
		return AppResources.DrawableRes.wid2_wind;
	}
}
