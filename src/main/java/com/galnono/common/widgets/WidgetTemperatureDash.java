/*
 * Dashboard tile that shows one temperature value. setupWidget runs the parent setup and then
 * updateWidget. updateWidget shows sample text when no device is attached, formats the reading for
 * a DevTemperature, and leaves the text untouched for any other device type. changeIconDefault
 * chooses the icon source in a fixed order of priority.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.IHUtils;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;

public class WidgetTemperatureDash extends IHDashSensorWidget {

    public static int WIDGET_LAYOUTRESOURCE = LayoutRes.widget_temperature_dash;
    public static int WIDGET_DESCRIPTION = StringRes.widget_sensor_dash_desc;
    protected boolean valueToUse = false;
    
    public WidgetTemperatureDash(Context ctx, AttributeSet as) {
        super(ctx, as);
    }

    @Override
    public void updateWidget() {
        TextView temp = (TextView) findViewById(IdRes.val_temp);
        Double mockVal = 1250.;
        
        if (mDevice != null) {
            // The cast below only runs after validateDevice has confirmed a DevTemperature.
            if (validateDevice(mDevice)) {
                DevTemperature curDev = (DevTemperature) mDevice;
                Double val = curDev.getValue();
                
                if (val != null) {
                    // One decimal plus the value of unit 1; a null reading shows "N/A" instead.
                    temp.setText(String.format("%.1f", val) + curDev.getUnit(1).getValue());
                } else {
                	temp.setText("N/A");
                }
            }
        } else {
            // Without a device, fixed sample text is shown, for example in a widget preview.
            if (temp != null) {
                temp.setText("19.2°C");
            }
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
        // Priority is a custom image resource first, then a custom URL, and otherwise the current
        // icon set's DEV_TEMP dashboard index.
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_TEMP.dash);
        }    
    }
    
    @Override
    public boolean validateDevice(IHDevice dev) {
        return dev instanceof DevTemperature;
    }
}
