/*
 * Shows an electricity meter's current power and, when known, its total consumption in the txtval1
 * text field; the inherited simple-sensor view supplies the rest of the screen and uses
 * getSensorIcon for its icon.
 */
package com.galnono.common.smartwatch.detailviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevElectricity;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsElectricity extends ADetailsSimpleSensor {

    public DetailsElectricity(IHDevice device, IHListControl listView) {
        super(device, listView);
    }

    /* Simple electricity status display... */

    @Override
    public void updateView() {
        DevElectricity electricity = (DevElectricity)mDevice;
        String displayString;

        // Power is cut to a whole number, not rounded: 1234.9 shows as "1234" followed by the
        // unit.
        Double powerValue = electricity.getCurPower();
        if(powerValue != null) {
            displayString = String.valueOf(powerValue.intValue()) + " " + electricity.getUnit(3).getValue();
        } else {
            // With no power reading, "??" takes the number's place but the unit is still shown.
            displayString = "?? " + electricity.getUnit(3).getValue();
        }

        Double consoValue = electricity.getConsoTotal();
        // The total goes on a second line and is printed as the full double, for example "12.5"
        // followed by its unit. When it is null the line is left out entirely.
        if(consoValue != null) {
            displayString += "\n" + consoValue + " " + electricity.getUnit(12).getValue();
        }

        mExtension.ihSendText(AppResources.IdRes.txtval1, displayString);
    }

    @Override
    int getSensorIcon() {
        return AppResources.DrawableRes.sensor_current;
    }
}
