/*
 * Shows a luminosity sensor's reading as a whole number with its unit in txtval1; the inherited
 * simple-sensor view draws the rest and takes its icon from getSensorIcon.
 */
package com.galnono.common.smartwatch.detailviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevLuminosity;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsLuminosity extends ADetailsSimpleSensor {

    public DetailsLuminosity(IHDevice device, IHListControl listView) {
        super(device, listView);
    }

    /* Simple luminosity status display... */

    @Override
    public void updateView() {
        DevLuminosity luminosity = (DevLuminosity)mDevice;
        Double value = luminosity.getValue();
        // The value is truncated, so 412.7 shows as 412. With no value, "??" is written directly
        // before the unit, with no space.
        if(value != null)
            mExtension.ihSendText(AppResources.IdRes.txtval1, String.valueOf(value.intValue()) + " " + luminosity.getUnit(13).getValue());
        else
            mExtension.ihSendText(AppResources.IdRes.txtval1, "??" + luminosity.getUnit(13).getValue());
    }

    @Override
    int getSensorIcon() {
        return AppResources.DrawableRes.wid2_luminosity;
    }
}
