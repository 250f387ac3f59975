/*
 * Shows three readings of a counter device, current, today and total, each with its own unit and
 * icon. setupWidget picks all three icons from the counter type string "1" to "4" and then calls
 * updateWidget. updateWidget truncates the current and today values to integers and shows the
 * total string as given. Icon customization is switched off: the icon-change overrides do nothing
 * and isIconCustomizable returns false, so the icons set in setupWidget stay in place.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevCounter;
import com.galnono.common.devices.IHDevice;

public class WidgetCounterDashGlobal extends IHDashSensorWidget {

    public static int WIDGET_LAYOUTRESOURCE = LayoutRes.widget_counter_dash_global;
    public static int WIDGET_DESCRIPTION = StringRes.widget_counter_dash_global_desc;

    protected boolean valueToUse = false;

    public WidgetCounterDashGlobal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateWidget() {
        TextView txtNowValue = (TextView) this.findViewById(IdRes.val_now);
        TextView txtTodayValue = (TextView) this.findViewById(IdRes.val_today);
        TextView txtTotalValue = (TextView) this.findViewById(IdRes.val_total);

        // Both start at zero but are replaced by the device's values, which may be null and then
        // show "N/A".
        Double curVal = 0.0;
        Double todayVal = 0.0;


        if (mDevice != null) {
            DevCounter counterDev = (DevCounter) mDevice;

            curVal = counterDev.getCurrent();
            todayVal = counterDev.getToday();
            String totalVal = counterDev.getTotal();

            if(curVal == null)
                txtNowValue.setText("N/A");
            else {
                // Units come from index 16 for now, 17 for today and 18 for total; a current value
                // of 3.9 shows as 3.
                txtNowValue.setText(String.valueOf(curVal.intValue()) + " " + counterDev.getUnit(16).getValue());
            }

            if(todayVal == null)
                txtTodayValue.setText("N/A");
            else {
                txtTodayValue.setText(String.valueOf(todayVal.intValue()) + " " + counterDev.getUnit(17).getValue());
            }

            if(totalVal == null)
                txtTotalValue.setText("N/A");
            else {
                // The total arrives as a string and is shown unchanged.
                txtTotalValue.setText(totalVal + " " + counterDev.getUnit(18).getValue());
            }


        }
        else if(txtTotalValue != null) {
            // Placeholders used when no device is bound; only the total view is checked for
            // presence before all three are set.
            txtNowValue.setText("1234");
            txtTodayValue.setText("5678");
            txtTotalValue.setText("9101");
        }

        updateUIElements();
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
        if(mDevice != null) {
            DevCounter counterDev = (DevCounter) mDevice;

            ImageView sensorIconNow = (ImageView) this.findViewById(IdRes.sensor_icon_now);
            ImageView sensorIconToday = (ImageView) this.findViewById(IdRes.sensor_icon_today);
            ImageView sensorIconTotal = (ImageView) this.findViewById(IdRes.sensor_icon_total);
            // Each view gets the current icon set's entry for its own reading, and types other
            // than "1" to "4" keep the layout's icons.
            if (counterDev.getCounterType().equalsIgnoreCase("1")) {
                sensorIconNow.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.CNT_HYGRO_NOW.dash, 0));
                sensorIconToday.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.CNT_HYGRO_TODAY.dash, 0));
                sensorIconTotal.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.CNT_HYGRO_TOTAL.dash, 0));
            }
            else if (counterDev.getCounterType().equalsIgnoreCase("2")) {
                sensorIconNow.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.CNT_GAS_NOW.dash, 0));
                sensorIconToday.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.CNT_GAS_TODAY.dash, 0));
                sensorIconTotal.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.CNT_GAS_TOTAL.dash, 0));
            }
            else if (counterDev.getCounterType().equalsIgnoreCase("3")) {
                sensorIconNow.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.CNT_ELEC_NOW.dash, 0));
                sensorIconToday.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.CNT_ELEC_TODAY.dash, 0));
                sensorIconTotal.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.CNT_ELEC_TOTAL.dash, 0));
            }
            else if (counterDev.getCounterType().equalsIgnoreCase("4")) {
                sensorIconNow.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.CNT_FUEL_NOW.dash, 0));
                sensorIconToday.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.CNT_FUEL_TODAY.dash, 0));
                sensorIconTotal.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.CNT_FUEL_TOTAL.dash, 0));
            }
        }

        updateWidget();
    }

    @Override
    public boolean validateDevice(IHDevice dev) {
        if(dev instanceof DevCounter)
            return true;
        return false;
    }

    /**
     * Left empty so the icons set in setupWidget cannot be replaced.
     */
    @Override
    public void changeIcons(Uri icon, int which) {
    }

    @Override
    public void changeIcons(int icon) {
    }

    @Override
    public boolean isIconCustomizable() {
        return false;
    }

    @Override
    public void changeIconDefault() {
    }
}
