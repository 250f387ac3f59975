/*
 * UV sensor detail view that gives its simple-sensor base the UV icon and writes the reading as a
 * whole number into the first value field.
 */
package com.galnono.common.smartwatch.detailviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevUV;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

/**
 * Details of the UV sensor device.
 */
public class DetailsUV extends ADetailsSimpleSensor {
	
	public DetailsUV(IHDevice pDevice, IHListControl pExtension) {
		super(pDevice, pExtension);
	}
	
	@Override
	public void updateView() {
		
		DevUV dev = (DevUV)mDevice;
		Double devValue = dev.getValue();
		// The reading is truncated by intValue and followed by a space and the unit for index 15,
		// so 3.7 shows "3" plus the unit; a null reading shows "??" and the unit.
		if (devValue != null)
			mExtension.ihSendText(AppResources.IdRes.txtval1, String.valueOf(devValue.intValue()) + " " + dev.getUnit(15).getValue());
		else
			mExtension.ihSendText(AppResources.IdRes.txtval1, "?? " + dev.getUnit(15).getValue());
	}
	
	@Override
	int getSensorIcon() {
		return AppResources.DrawableRes.wid2_uv;
	}
}
