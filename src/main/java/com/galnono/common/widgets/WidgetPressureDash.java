/*
 * Shows a pressure sensor's reading on a dashboard tile as a whole number followed by a unit taken
 * from the device, or N/A when there is no reading. setupWidget runs the parent setup and then
 * fills the value at once. Without a device the field shows a fixed text.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.devices.DevPressure;
import com.galnono.common.devices.IHDevice;

public class WidgetPressureDash extends IHDashSensorWidget {

    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_pressure_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_sensor_dash_desc;

    protected boolean valueToUse = false;

    public WidgetPressureDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateWidget() {
        TextView value = (TextView) this.findViewById(AppResources.IdRes.val_pressure);

        if (this.mDevice != null) {
            DevPressure dv = (DevPressure) this.mDevice;
            Double pres = dv.getValue();
            if (pres != null) {
                // The reading is truncated, not rounded, so 1013.8 is shown as 1013 followed by
                // the unit's text.
                value.setText(pres.intValue() + " " + dv.getUnit(6).getValue());
            } else {
                value.setText("N/A");
            }
        } else {
            if (value != null)
                value.setText("1250 mbar");
        }
        updateUIElements();
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
        updateWidget();
    }

    @Override
    public void changeIconDefault() {
        if (this.customDefaultIconImage() != null) {
            changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        } else if (this.customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            changeIcons(this.mIHm.mCurIcons.DEV_PRESSURE.dash);
        }
    }

    @Override
    public boolean validateDevice(IHDevice dev) {
        // Only DevPressure devices are accepted for this tile.
        return (dev instanceof DevPressure);
    }
}
