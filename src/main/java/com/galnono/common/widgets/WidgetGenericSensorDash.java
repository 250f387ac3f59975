/*
 * Dashboard tile for a DevGenericSensor that shows its value with an optional unit and picks a
 * default icon. setupWidget runs the base setup and then updateWidget straight away, so the tile
 * shows data as soon as it is built.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.devices.DevGenericSensor;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;

public class WidgetGenericSensorDash extends IHDashSensorWidget {
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_gensensor_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_sensor_dash_desc;

    protected boolean valueToUse = false;

    public WidgetGenericSensorDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateWidget() {
        TextView tv = (TextView) findViewById(AppResources.IdRes.val_gen);
        // Without a device of the right type, the text is left unchanged.
        if (mDevice == null || !validateDevice(mDevice)) {
            return;
        }
        DevGenericSensor dev = (DevGenericSensor) mDevice;
        String value = dev.getValue();
        // A null value shows N/A and flags the unknown status.
        if (value == null) {
            tv.setText("N/A");
            handleUnknownStatus(true);
        } else {
            // Unit 11 is appended after a space only when it is set; for example, value 21.5 with
            // unit C gives "21.5 C", and a blank unit shows the bare value.
            Unit u = dev.getUnit(11);
            if (u.getValue() == null || u.getValue().equals("")) {
                tv.setText(String.valueOf(value));
            } else {
                tv.setText(value + " " + u.getValue());
            }
        }
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
        this.updateWidget();
    }

    /**
     * Icon order: custom image first, then custom URL, then the theme's generic device icon.
     */
    @Override
    public void changeIconDefault() {
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_GENERIC.dash);
        }
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        return device instanceof DevGenericSensor;
    }
}
