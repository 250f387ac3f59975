/*
 * Shows a rain gauge's instant rain and, when known, its accumulated rain on a second line of
 * txtval1; the inherited simple-sensor view supplies the rest of the screen and uses
 * getSensorIcon.
 */
package com.galnono.common.smartwatch.detailviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevRain;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsRain extends ADetailsSimpleSensor {

    public DetailsRain(IHDevice device, IHListControl listView) {
        super(device, listView);
    }

    /* Simple rain status display... */

    @Override
    public void updateView() {
        DevRain rain = (DevRain)mDevice;

        String dsp;
        // Instant rain is truncated to an int, or shown as "??" when null, and the unit is always
        // shown.
        Double value = rain.getInstantRain();
        if(value != null)
            dsp = String.valueOf(value.intValue()) + " " + rain.getUnit(7).getValue();
        else
            dsp = "?? " + rain.getUnit(7).getValue();

        value = rain.getAccuRain();
        // Accumulated rain is printed as the full double, for example "3.2", and the line is left
        // out when null.
        if(value != null)
            dsp += "\n" + value + " " + rain.getUnit(8).getValue();

        mExtension.ihSendText(AppResources.IdRes.txtval1, dsp);
    }

    @Override
    int getSensorIcon() {
        return AppResources.DrawableRes.wid2_rain;
    }
}
