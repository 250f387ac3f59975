/*
 * Shows a UV sensor's reading as whole-number text in a dashboard tile. updateWidget formats the
 * DevUV value and then calls updateUIElements. setupWidget runs the base setup and then
 * updateWidget. changeIconDefault picks a custom image, then a custom URL, then the built-in UV
 * dash icon, and validateDevice accepts only DevUV.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.devices.DevUV;
import com.galnono.common.devices.IHDevice;

/**
 * WidgetUV dash display class.
 */
public class WidgetUVDash extends IHDashSensorWidget {
    /**
     * Layout resource ID.
     */
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_uv_dash;

    /**
     * Description string ID.
     */
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_sensor_dash_desc;

    protected boolean valueToUse = false;

    /**
     * Constructor.
     * @param context Current context
     * @param attrs Attributes
     */
    public WidgetUVDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateWidget() {
        TextView tv = (TextView) findViewById(AppResources.IdRes.val_uv);
        // With no bound device, the tile shows a fixed sample text instead of a reading.
        if (mDevice != null) {
            DevUV mDevice = (DevUV) this.mDevice;
            Double curVal = mDevice.getValue();
            if (curVal != null) {
                // The integer is joined to the unit text without a space, and intValue truncates,
                // so 7.8 shows as 7 followed directly by the unit.
                tv.setText(curVal.intValue() + mDevice.getUnit(15).getValue());
            } else {
                tv.setText("N/A");
            }
        } else if (tv != null) {
            tv.setText("6/16");
        }

        updateUIElements();
    }

    @Override
    public void setupWidget() {
        // The base setup runs before the first value update.
        super.setupWidget();
        updateWidget();
    }

    @Override
    public void changeIconDefault(){
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        } else {
            if (customDefaultIconUrl() != null) {
                changeIcons(Uri.parse(customDefaultIconUrl()), 0);
            } else {
                changeIcons(mIHm.mCurIcons.DEV_UV.dash);
            }
        }
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        if (device instanceof DevUV) {
            return true;
        }
        return false;
    }
}
