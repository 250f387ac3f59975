package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.devices.DevWind;
import com.galnono.common.devices.IHDevice;

/**
 * Class for the dashboard sensor widget.
 *
 */
public class WidgetWindDash extends IHDashSensorWidget {

    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_wind_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_sensor_dash_desc;

    protected boolean valueToUse = false;

    /**
     * Constructor.
     * 
     * @param context
     * @param attrs
     */
    public WidgetWindDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateWidget() {
        TextView wSValueHolder = (TextView) findViewById(AppResources.IdRes.val_speed);
        TextView wDValueHolder = (TextView) findViewById(AppResources.IdRes.val_direction);
        Double cSVal = (double) 0;
        String cDVal = "";

        // A null device means demo mode, which shows fixed sample values when both views exist.
        if(mDevice != null){
            DevWind ds = (DevWind) mDevice;
            cSVal = ds.getValue();
            cDVal = ds.getDirection();

            if (cSVal != null ){
                // One decimal plus the unit from getUnit(9), for example 5.23 becomes "5.2"
                // followed by the unit. String.format uses the default locale, so the decimal
                // separator can be a comma.
                wSValueHolder.setText(String.format("%.1f",cSVal)+" "+ds.getUnit(9).getValue());
            }else
                wSValueHolder.setText("N/A");

            // A null or empty direction hides the field instead of showing blank text.
            if (cDVal != null && !cDVal.equals("")) {
                wDValueHolder.setText(cDVal);
                wDValueHolder.setVisibility(VISIBLE);
            } else
                wDValueHolder.setVisibility(GONE);
        }
        else if(wSValueHolder!=null && wDValueHolder!=null){ //Demo mode
            wSValueHolder.setText("5.2 km/h");
            wDValueHolder.setText("ESE");
        }

        // Update UI elements
        updateUIElements();

    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        // Update values for the first time
        updateWidget();
    }

    /**
     * Set the initial icon of the widget.
     * Performed when the widget is initialized. The icon is set to the
     * default one and only changed when widget changes state.
     */
    @Override
    public void changeIconDefault() {
        // Icon precedence: custom image first, then custom URL, then the default wind dash icon.
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_WIND.dash);
        }
    }

    /**
     * Checks if the device can be used by this widget.
     * @param dev The sensor device used by the widget.
     * @return True if the device is a wind sensor, or false if not.
     */
    @Override
    public boolean validateDevice(IHDevice dev) {
        // Only DevWind devices can back this widget. updateWidget casts to DevWind without
        // checking.
        return (dev instanceof DevWind);
    }
    
}
