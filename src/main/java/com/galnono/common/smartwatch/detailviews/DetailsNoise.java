/*
 * Shows a noise sensor's level as a whole number with its unit in txtval1; the inherited
 * simple-sensor view draws the rest and takes its icon from getSensorIcon.
 */
package com.galnono.common.smartwatch.detailviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevNoise;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsNoise extends ADetailsSimpleSensor {

    public DetailsNoise(IHDevice device, IHListControl listView) {
        super(device, listView);
    }

    /* Simple noise status display... */

    @Override
    public void updateView() {
        DevNoise noise = (DevNoise)mDevice;
        // The value is truncated to an int. With no value, "?? " is shown with a space before the
        // unit.
        Double value = noise.getValue();
        if(value != null)
            mExtension.ihSendText(AppResources.IdRes.txtval1, String.valueOf(value.intValue()) + " " + noise.getUnit(5).getValue());
        else
            mExtension.ihSendText(AppResources.IdRes.txtval1, "?? " + noise.getUnit(5).getValue());
    }

    @Override
    int getSensorIcon() {
        return AppResources.DrawableRes.wid2_noise;
    }
}
