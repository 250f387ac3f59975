/*
 * Shows a counter device's cumulative total with its unit on a dashboard tile, and opens a
 * CounterDialog when the tile is tapped. The call flow mirrors the "today" tile. setupWidget does
 * the base setup, sets a counter-type icon when no icon is configured, and then calls
 * updateWidget. updateWidget writes the text and refreshes the UI elements. Icons follow the same
 * priority: custom image, then custom URL, then counter type, then generic. Only DevCounter
 * devices pass validateDevice.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.DevCounter;
import com.galnono.common.devices.IHDevice;

import java.util.Date;
import java.util.LinkedHashMap;

public class WidgetCounterDashTotal extends IHDashSensorWidget {
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_counter_dash_total;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_counter_dash_total_desc;
    
	public WidgetCounterDashTotal(Context context, AttributeSet attrs) {
		super(context, attrs);

        // The tap does nothing until a device is bound; the action is tracked before the dialog is
        // shown.
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if (mDevice != null) {
                    trackWidgetAction();
                    DevCounter d = (DevCounter)mDevice;
                    new CounterDialog(activity, d).show();
                }
            }
        });
	}
	
	@Override
	public void updateWidget() {
		TextView txt = (TextView)findViewById(AppResources.IdRes.val_counter);
        String total;

        if (mDevice != null) {
            DevCounter d = (DevCounter)mDevice;
            // The total arrives as a String, so it is shown exactly as the device gives it, with
            // no rounding.
            total = d.getTotal();
            if (total == null) {
                txt.setText("N/A");
            } else {
                // Appends a space and the value of the unit with key 18; for example, a total of
                // "4521" becomes "4521" followed by that unit.
                txt.setText(total + " " + d.getUnit(18).getValue());
            }
        } else {
            // The placeholder is shown only when the layout has the text view and no device is
            // bound.
            if (txt != null) {
                txt.setText("123456");
            }
        }
        updateUIElements();
	}
	
	@Override
	public void setupWidget() {
        super.setupWidget();

        if (mDevice != null) {
            DashWidgetDef wd = getDashWidgetDef();
            // The type icon is applied only if the definition is missing or has no non-negative
            // icon resource and no non-empty icon file.
            if (wd == null || ((wd.iconRsc == null || wd.iconRsc < 0) && (wd.iconFile == null || wd.iconFile.equals(""))))  {
                DevCounter d = (DevCounter)mDevice;
                ImageView imv = (ImageView) findViewById(AppResources.IdRes.sensor_icon);

                // Types "1" to "4" map to the total variants of the hygro, gas, electricity and
                // fuel drawables; other types keep the layout's default.
                if(d.getCounterType().equalsIgnoreCase("1")) {
                    imv.setImageResource(AppResources.DrawableRes.wid2_hygro_total);
                } else if(d.getCounterType().equalsIgnoreCase("2")) {
                    imv.setImageResource(AppResources.DrawableRes.wid2_gas_total);
                } else if(d.getCounterType().equalsIgnoreCase("3")) {
                    imv.setImageResource(AppResources.DrawableRes.wid2_elec_total);
                } else if(d.getCounterType().equalsIgnoreCase("4")) {
                    imv.setImageResource(AppResources.DrawableRes.wid2_fuel_total);
                }

            }
        }
        // The value is refreshed after the icon so the tile shows data as soon as setup ends.
        updateWidget();
	}
		
    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        LinkedHashMap<String, String> retTab = super.getCustomDetails();

        // Requires a bound device, because getLastChanged is called without a null check.
        Date ch = mDevice.getLastChanged();
        String unknown = getResources().getString(AppResources.StringRes.unknown);
        String lc = null;
        if (ch != null) {
            lc = String.valueOf(DateUtils.getRelativeDateTimeString(getContext(),
                    ch.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
            // Adds a relative "last change" row only when the device reports a change date.
            retTab.put(getResources().getString(AppResources.StringRes.menu_lastchange), lc);
        }
        return retTab;
    }

    @Override
    public void changeIconDefault() {
        // A custom image takes precedence over a custom URL, and both take precedence over the
        // type icons.
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else if (mDevice != null) {
            DevCounter d = (DevCounter)mDevice;
            // A bound device whose type falls outside "1" to "4" gets no icon change here.
            if(d.getCounterType().equalsIgnoreCase("1")) {
                changeIcons(mIHm.mCurIcons.CNT_HYGRO_TOTAL.dash);
            } else if(d.getCounterType().equalsIgnoreCase("2")) {
                changeIcons(mIHm.mCurIcons.CNT_GAS_TOTAL.dash);
            } else if(d.getCounterType().equalsIgnoreCase("3")) {
                changeIcons(mIHm.mCurIcons.CNT_ELEC_TOTAL.dash);
            } else if(d.getCounterType().equalsIgnoreCase("4")) {
                changeIcons(mIHm.mCurIcons.CNT_FUEL_TOTAL.dash);
            }
        } else {
            // The generic total icon applies only while no device is bound.
            changeIcons(mIHm.mCurIcons.CNT_GENERIC_TOTAL.dash);
        }
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        return(device instanceof DevCounter);
    }
}
