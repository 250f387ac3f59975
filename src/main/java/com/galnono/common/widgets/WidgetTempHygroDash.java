/*
 * Dashboard tile with a temperature reading to one decimal and an optional humidity reading as a
 * whole number, each with its device unit. The humidity container is hidden when the reading is
 * null or zero, and fixed texts are used when no device is bound. setupWidget sets fixed
 * temperature and humidity icons from the theme; custom icons are disabled and the icon-change
 * hooks do nothing, so those icons stay.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevTempHygro;
import com.galnono.common.devices.IHDevice;

public class WidgetTempHygroDash extends IHDashSensorWidget {
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_temphygro_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_sensor_dash_desc;

    protected boolean valueToUse = false;

    public WidgetTempHygroDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void updateWidget() {
        TextView tempTextView = (TextView) findViewById(AppResources.IdRes.val_temp);
        TextView hygroTextView = (TextView) findViewById(AppResources.IdRes.val_hygro);
        // These zeros are replaced by the device getters whenever a device is bound.
        Double temp = 0d;
        Double hygro = 0d;

        if (mDevice != null) {
            DevTempHygro d = (DevTempHygro) mDevice;
            temp = d.getTempValue();
            hygro = d.getHygroValue();
            if (temp != null) {
                tempTextView.setText(String.format("%.1f", temp) + d.getUnit(1).getValue());
            } else {
                tempTextView.setText("N/A");
            }
            View hygroLayout = findViewById(AppResources.IdRes.container_hygro);
            // A humidity of exactly 0 counts as absent and hides the container, just like null.
            if (hygro != null && hygro != 0d && hygroLayout != null) {
                // intValue() truncates, so 54.7 is shown as "54" followed by the unit.
                hygroTextView.setText(String.valueOf(hygro.intValue()) + d.getUnit(4).getValue());
                hygroLayout.setVisibility(View.VISIBLE);
            } else if (hygroLayout != null) {
                hygroLayout.setVisibility(View.GONE);
            }
        } else {
            if (tempTextView != null) {
                tempTextView.setText("19.2°C");
                hygroTextView.setText("54%");
            }
        }

        updateUIElements();
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        ImageView icon = (ImageView) findViewById(AppResources.IdRes.sensor_icon);
        ImageView icon2 = (ImageView) findViewById(AppResources.IdRes.sensor_icon2);
        if (icon != null && icon2 != null) {
            // Both icons use variant 0 of the theme's dashboard icons for temperature and
            // humidity, which replaces any per-device icon.
            icon.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.DEV_TEMP.dash, 0));
            icon2.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.DEV_HYGRO.dash, 0));
        }
        updateWidget();
    }

    @Override
    public void changeIcons(Uri newIcon, int type) {}

    @Override
    public void changeIcons(int iconId) {}

    @Override
    public boolean isIconCustomizable() {
        return false;
    }

    /**
     * Left empty so a reset to the default icon cannot replace the icons set in setupWidget.
     */
    @Override
    public void changeIconDefault() {}

    @Override
    public boolean validateDevice(IHDevice d) {
        return d instanceof DevTempHygro;
    }
}
