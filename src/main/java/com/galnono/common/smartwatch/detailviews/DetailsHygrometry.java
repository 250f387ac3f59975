/*
 * Shows a hygrometry sensor's reading as a whole number with its unit in txtval1; the inherited
 * simple-sensor view draws the rest and takes its icon from getSensorIcon.
 */
package com.galnono.common.smartwatch.detailviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevHygrometry;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsHygrometry extends ADetailsSimpleSensor {
	
	public DetailsHygrometry(IHDevice device, IHListControl listView) {
		super(device, listView);
	}

	/* Simple hygrometry status display... */
	
	@Override
	public void updateView() {
		DevHygrometry hygrometry = (DevHygrometry)mDevice;
        Double value = hygrometry.getValue();
        // intValue truncates, so 67.8 shows as 67. With no value, "??" is written directly before
        // the unit, with no space.
        if(value != null)
            mExtension.ihSendText(AppResources.IdRes.txtval1, String.valueOf(value.intValue()) + " " + hygrometry.getUnit(4).getValue());
        else
            mExtension.ihSendText(AppResources.IdRes.txtval1, "??" + hygrometry.getUnit(4).getValue());
	}

    @Override
    int getSensorIcon() {
        return AppResources.DrawableRes.wid2_hygro;
    }
}
