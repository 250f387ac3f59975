/*
 * Temperature detail view that gives its simple-sensor base the temperature icon and writes the
 * reading into the first value field.
 */
package com.galnono.common.smartwatch.detailviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

/**
 * Temperature details.
 */
public class DetailsTemp extends ADetailsSimpleSensor {
	
	public DetailsTemp(IHDevice pDevice, IHListControl pExtension) {
		super(pDevice, pExtension);
	}
	
	@Override
	public void updateView() {

		DevTemperature dev = (DevTemperature)mDevice;
		Double devValue = dev.getValue();
		// Formats to one decimal with the default locale, then adds the unit for index 1, so 21.46
		// shows as "21.5" plus the unit; a null reading shows "??" plus the unit.
		if (devValue != null)
			mExtension.ihSendText(AppResources.IdRes.txtval1, String.format("%.1f", devValue) + dev.getUnit(1).getValue());
		else
			mExtension.ihSendText(AppResources.IdRes.txtval1, "??" + dev.getUnit(1).getValue());
	}
	
	@Override
	int getSensorIcon() {
		return AppResources.DrawableRes.wid2_temp;
	}
}
