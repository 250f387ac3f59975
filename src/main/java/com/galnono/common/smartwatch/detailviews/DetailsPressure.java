/*
 * Shows a pressure sensor's reading as a whole number with its unit in txtval1; the inherited
 * simple-sensor view draws the rest and takes its icon from getSensorIcon.
 */
package com.galnono.common.smartwatch.detailviews;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevPressure;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

public class DetailsPressure extends ADetailsSimpleSensor {

    public DetailsPressure(IHDevice device, IHListControl listView) {
        super(device, listView);
    }

    /* Simple pressure status display... */

    @Override
    public void updateView() {
        DevPressure pressure = (DevPressure)mDevice;
        Double value = pressure.getValue();
        // The value is truncated, so 1013.6 shows as 1013. With no value, "?? " is shown before
        // the unit.
        if(value != null) {
            mExtension.ihSendText(AppResources.IdRes.txtval1, String.valueOf(value.intValue()) + " " + pressure.getUnit(6).getValue());
        } else {
            mExtension.ihSendText(AppResources.IdRes.txtval1, "?? " + pressure.getUnit(6).getValue());
        }
    }

    @Override
    int getSensorIcon() {
        return AppResources.DrawableRes.wid2_pressure;
    }
}
