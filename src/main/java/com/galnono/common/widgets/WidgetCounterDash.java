/*
 * Displays a counter device's current reading as an integer with its unit, and opens a
 * CounterDialog when tapped. Both setupWidget and changeIconDefault pick the icon from the counter
 * type string: "1" to "4" map to hygro, gas, elec and fuel, and other types leave the icon as it
 * is. setupWidget does this only when the dashboard definition has no custom icon.
 * getCustomDetails adds the relative time of the device's last change to the inherited details.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.AppResources.drawable;
import com.galnono.common.IHUtils;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.DevCounter;
import com.galnono.common.devices.IHDevice;

import java.util.Date;
import java.util.LinkedHashMap;

public class WidgetCounterDash extends IHDashSensorWidget {

    public static int WIDGET_LAYOUTRESOURCE = LayoutRes.widget_counter_dash;
    public static int WIDGET_DESCRIPTION = StringRes.widget_counter_dash_desc;

    public WidgetCounterDash(Context context , AttributeSet attrs) {
        super(context, attrs);
        // A tap does nothing until a device is bound; otherwise it records the action and opens
        // the dialog for that counter.
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDevice != null) {
                    trackWidgetAction();
                    DevCounter counterDev = (DevCounter) mDevice;
                    CounterDialog dlg = new CounterDialog(activity, counterDev);
                    dlg.show();
                }
            }
        });
    }

    @Override
    public void updateWidget() {
        TextView txtCounter = (TextView) this.findViewById(IdRes.val_counter);
        Double curVal = 1250.0;
        if(mDevice != null) {
            DevCounter counterDev = (DevCounter) mDevice;

            curVal = counterDev.getCurrent();

            if(curVal == null)
                txtCounter.setText("N/A");
            else {
                // The reading is truncated toward zero, so 12.7 shows as 12, followed by the unit
                // at index 16.
                txtCounter.setText(String.valueOf(curVal.intValue()) + " " + counterDev.getUnit(16).getValue());
            }
        }
        else if(txtCounter != null) {
            // Placeholder text shown when no device is bound.
            txtCounter.setText("123456");
        }

        updateUIElements();
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
        if(mDevice != null) {
            DashWidgetDef widDef = getDashWidgetDef();
            // A definition with a non-negative icon resource or a non-empty icon file counts as
            // custom and keeps its own icon.
            if (widDef == null || ((widDef.iconRsc == null || widDef.iconRsc < 0) && (widDef.iconFile == null || widDef.iconFile.equals("")))) {
                DevCounter counterDev = (DevCounter) mDevice;

                ImageView sensorIcon = (ImageView) this.findViewById(IdRes.sensor_icon);
                // Types are compared as strings, ignoring case, and any value other than "1" to
                // "4" leaves the layout's icon.
                if (counterDev.getCounterType().equalsIgnoreCase("1"))
                    sensorIcon.setImageResource(drawable.wid2_hygro_now);
                else if (counterDev.getCounterType().equalsIgnoreCase("2"))
                    sensorIcon.setImageResource(drawable.wid2_gas_now);
                else if (counterDev.getCounterType().equalsIgnoreCase("3"))
                    sensorIcon.setImageResource(drawable.wid2_elec_now);
                else if (counterDev.getCounterType().equalsIgnoreCase("4"))
                    sensorIcon.setImageResource(drawable.wid2_fuel_now);
            }
        }

        updateWidget();
    }

    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        LinkedHashMap<String, String> details = super.getCustomDetails();

        Date lastChangeDate = mDevice.getLastChanged();
        String none = getResources().getString(StringRes.unknown);
        String lastchange = none;
        if(lastChangeDate != null) {
            // Relative time to the second, switching to a date past one day, in abbreviated form;
            // with no last-change date the unknown label is shown.
            lastchange = String.valueOf(DateUtils.getRelativeDateTimeString(getContext(), lastChangeDate.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
        }
        String lbl = getResources().getString(StringRes.menu_lastchange);
        details.put(lbl, lastchange);
        return details;
    }

    @Override
    public boolean validateDevice(IHDevice dev) {
        // Only counter devices are accepted, which the casts to DevCounter elsewhere in this class
        // rely on.
        if(dev instanceof DevCounter)
            return true;
        return false;
    }

    @Override
    public void changeIconDefault() {
        // Precedence runs from bundled custom image, to custom URL, to counter type, to the
        // generic icon when no device is bound; a bound device of another type changes nothing.
        if (customDefaultIconImage() != null) { //custom image
            changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) { //custom image from URL
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else if (mDevice != null) {
            DevCounter counterDev = (DevCounter) mDevice;
            if (counterDev.getCounterType().equalsIgnoreCase("1"))
                changeIcons(mIHm.mCurIcons.CNT_HYGRO_NOW.dash);
            else if (counterDev.getCounterType().equalsIgnoreCase("2"))
                changeIcons(mIHm.mCurIcons.CNT_GAS_NOW.dash);
            else if (counterDev.getCounterType().equalsIgnoreCase("3"))
                changeIcons(mIHm.mCurIcons.CNT_ELEC_NOW.dash);
            else if (counterDev.getCounterType().equalsIgnoreCase("4"))
                changeIcons(mIHm.mCurIcons.CNT_FUEL_NOW.dash);
        } else {
            changeIcons(mIHm.mCurIcons.CNT_GENERIC_NOW.dash);
        }
    }
}
