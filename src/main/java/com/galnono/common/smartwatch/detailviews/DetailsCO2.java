/*
 * Shows a CO2 sensor's reading on the watch, writing the reading with its unit into txtval1 on
 * every updateView.
 */
package com.galnono.common.smartwatch.detailviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevCO2;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsCO2 extends ADetailsSimpleSensor
{
	public DetailsCO2(IHDevice dev, IHListControl extension)
	{
		super(dev, extension);
	}
	
	@Override
	public void updateView()
	{
		DevCO2 co2 = ((DevCO2) mDevice);
		Double co2level = co2.getValue();
		if (co2level != null)
		{
			// intValue truncates the reading, so 412.8 becomes "412" followed by a space and the
			// unit.
			mExtension.ihSendText(AppResources.IdRes.txtval1, String.valueOf(co2level.intValue()) + " " + co2.getUnit(2).getValue());
		}
		else
		{
			// With no reading, "??" is shown directly followed by the unit, with no space between
			// them.
			mExtension.ihSendText(AppResources.IdRes.txtval1, "??" + co2.getUnit(2).getValue());
		}
	}
	
	@Override
	int getSensorIcon()
	{
		return AppResources.DrawableRes.wid2_co2;
	}
}
