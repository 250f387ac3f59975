/*
 * Dashboard tile that shows a tank device's value with one decimal and a unit, drawn in red when
 * the device reports a tank warning and in the theme text color otherwise. With no device bound it
 * shows a fixed text, and validateDevice accepts only DevTank instances. setupWidget runs the
 * parent setup and then refreshes the value.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.devices.DevTank;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.IHUtils;

public class WidgetTankDash extends IHDashSensorWidget {
    public static final String TAG = "IH_WidgetTankDash";
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_tank_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_sensor_dash_desc;

    protected boolean valueToUse = false;

    public WidgetTankDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void updateWidget() {
        TextView valueTextView = (TextView) findViewById(AppResources.IdRes.val_tank);

        if (mDevice != null) {
            // A bound device of another type is skipped entirely, so the text keeps whatever it
            // showed before.
            if (validateDevice(mDevice)) {
                DevTank d = (DevTank) mDevice;
                Double value = d.getValue();
                if (value != null) {
                    valueTextView.setText(String.format("%.1f", value) + d.getUnit(26).getValue());
                    int textColor = mIHm.mCurTheme.getTextColor();
                    // The color is reset on every refresh, so it returns to the theme color once
                    // the warning clears.
                    if (d.isTankWarning()) {
                        valueTextView.setTextColor(getResources().getColor(AppResources.ColorIds.red));
                    } else {
                        valueTextView.setTextColor(textColor);
                    }
                } else {
                    valueTextView.setText("N/A");
                }
            }
        } else {
            if (valueTextView != null) {
                valueTextView.setText("19.2°C");
            }
        }

        updateUIElements();
    }


    @Override
    public void setupWidget() {
        super.setupWidget();
        updateWidget();
    }


    /**
     * Call this to change icon default image.
     */
    @Override
    public void changeIconDefault() {
        // Icon precedence is a custom image resource, then a custom URL, then the theme's fuel
        // dashboard icon.
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_FUEL.dash);
        }
    }


    @Override
    public boolean validateDevice(IHDevice d) {
        return d instanceof DevTank;
    }
}
