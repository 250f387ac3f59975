/*
 * Dash tile for a noise-measuring device that shows the current level as a whole number with its
 * unit. setupWidget defers to the parent and then calls updateWidget, so the first value appears
 * at once. changeIconDefault picks a custom image, a custom URL or the table's noise icon, in that
 * order.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.IHUtils;
import com.galnono.common.devices.DevNoise;
import com.galnono.common.devices.IHDevice;

/**
 * Widget displaying a dash view for a Noise-Measuring device.
 */
public class WidgetNoiseDash extends IHDashSensorWidget {

    public static int WIDGET_LAYOUTRESOURCE = LayoutRes.widget_noise_dash;
    public static int WIDGET_DESCRIPTION = StringRes.widget_sensor_dash_desc;

    protected boolean valueToUse = false;

    public WidgetNoiseDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateWidget() {
        TextView val = (TextView)findViewById(IdRes.val_noise);
        // With no bound device, the tile shows the fixed text "41 db", provided the value view
        // exists.
        if (mDevice != null) {
            DevNoise hydro = (DevNoise)mDevice;
            Double newNoise = hydro.getValue();
            if (newNoise != null) {
                // intValue truncates, so 63.7 is shown as "63" plus the text of unit 5.
                val.setText(newNoise.intValue() + " " + hydro.getUnit(5).getValue());
            } else {
                val.setText("N/A");
            }
        } else {
            if (val != null) {
                val.setText("41 db");
            }
        }

        updateUIElements();
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
        updateWidget();
    }

    ////////////////////
    // ICustomizableIcon
    ////////////////////

    @Override
    public void changeIconDefault() {
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_NOISE.dash);
        }
    }

    @Override
    public boolean validateDevice(IHDevice pDevice) {
        // Returns false for null and for any device that is not a noise device.
        return (pDevice instanceof DevNoise);
    }
}
