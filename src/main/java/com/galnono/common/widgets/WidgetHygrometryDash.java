/*
 * Dashboard tile for a DevHygrometry that shows its reading as a whole number plus unit and picks
 * a default icon; updateWidget always ends with updateUIElements.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.devices.DevHygrometry;
import com.galnono.common.devices.IHDevice;

public class WidgetHygrometryDash extends IHDashSensorWidget {
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_hygrometry_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_sensor_dash_desc;

    public WidgetHygrometryDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateWidget() {
        TextView tv = (TextView) findViewById(AppResources.IdRes.val_hygro);
        Double value = 1250D;

        // Without a device of the right type, a fixed "54%" is shown, if the text view exists.
        if (mDevice == null || !validateDevice(mDevice)) {
            if (tv != null) {
                tv.setText("54%");
            }
        } else {
            DevHygrometry dev = (DevHygrometry) mDevice;
            value = dev.getValue();

            if (value != null) {
                // intValue truncates and unit 4 follows with no space; for example, 63.8 with unit
                // % shows "63%".
                tv.setText(String.valueOf(value.intValue()) + dev.getUnit(4).getValue());
            } else {
                tv.setText("N/A");
            }
        }
        updateUIElements();
    }

    @Override
    public void setupWidget() {
        // Base setup runs first, then the value is filled in at once.
        super.setupWidget();
        this.updateWidget();
    }

    /**
     * Icon order: custom image first, then custom URL, then the theme's hygrometry icon.
     */
    @Override
    public void changeIconDefault() {
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_HYGRO.dash);
        }
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        return device instanceof DevHygrometry;
    }

}
