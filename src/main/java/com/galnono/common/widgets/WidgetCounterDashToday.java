/*
 * Shows a counter device's "today" reading with its unit on a dashboard tile, and opens a
 * CounterDialog when the tile is tapped. setupWidget runs the base setup and then picks a
 * type-specific sensor icon, but only when the dashboard definition supplies no icon of its own.
 * It then calls updateWidget, which writes the value text and afterwards refreshes the shared UI
 * elements. changeIconDefault applies a separate icon priority. validateDevice accepts only
 * DevCounter, which the DevCounter casts in the other methods depend on.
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

public class WidgetCounterDashToday extends IHDashSensorWidget {
	/**
	 * Layout and description resources for this widget type; being static, they can be read
	 * without creating an instance.
	 */
	public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_counter_dash_today;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_counter_dash_today_desc;
    
	public WidgetCounterDashToday(Context context, AttributeSet attrs) {
		super(context, attrs);

        // The tap is ignored while no device is bound; otherwise the action is tracked before the
        // dialog opens on the host activity.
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
        Double val = 1250.0;

        if (mDevice != null) {
            DevCounter d = (DevCounter)mDevice;
            val = d.getToday();
            // A null "today" value shows "N/A" instead of a number.
            if (val == null) {
                txt.setText("N/A");
            } else {
                // intValue truncates toward zero, so 12.9 becomes "12", followed by a space and
                // the value of the unit looked up with key 17.
                txt.setText(String.valueOf(val.intValue()) + " " + d.getUnit(17).getValue());
            }
        } else {
            // With no device bound a fixed placeholder is shown, guarded against a layout that
            // lacks the text view.
            if (txt != null) {
                txt.setText("123456");
            }
        }
        // Runs after the text is set so the common widget elements are refreshed on every update.
        updateUIElements();
	}
	
	@Override
	public void setupWidget() {
        super.setupWidget();

        if (mDevice != null) {
            DashWidgetDef wd = getDashWidgetDef();
            // The type icon is used when there is no definition, or when the definition has
            // neither a non-negative icon resource nor a non-empty icon file. For example, iconRsc
            // -1 with iconFile "" uses the type icon, while iconRsc 3 keeps the configured one.
            if (wd == null || ((wd.iconRsc == null || wd.iconRsc < 0) && (wd.iconFile == null || wd.iconFile.equals(""))))  {
                DevCounter d = (DevCounter)mDevice;
                ImageView imv = (ImageView) findViewById(AppResources.IdRes.sensor_icon);

                // Counter types "1" to "4" select the hygro, gas, electricity and fuel drawables;
                // any other type leaves the layout's icon as it is, and a null type would throw.
                if(d.getCounterType().equalsIgnoreCase("1")) {
                    imv.setImageResource(AppResources.DrawableRes.wid2_hygro_today);
                } else if(d.getCounterType().equalsIgnoreCase("2")) {
                    imv.setImageResource(AppResources.DrawableRes.wid2_gas_today);
                } else if(d.getCounterType().equalsIgnoreCase("3")) {
                    imv.setImageResource(AppResources.DrawableRes.wid2_elec_today);
                } else if(d.getCounterType().equalsIgnoreCase("4")) {
                    imv.setImageResource(AppResources.DrawableRes.wid2_fuel_today);
                }
            }
        }
        // Called last so the value text is filled once setup has finished.
        updateWidget();
	}
		
    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        LinkedHashMap<String, String> retTab = super.getCustomDetails();

        // Unlike the other methods, this one has no null check and expects a bound device.
        Date ch = mDevice.getLastChanged();
        String unknown = getResources().getString(AppResources.StringRes.unknown);
        String lc = null;
        if (ch != null) {
            // The last-change time is formatted relative to now, with seconds resolution and
            // relative wording for up to one day, using abbreviated units.
            lc = String.valueOf(DateUtils.getRelativeDateTimeString(getContext(),
                    ch.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
            // The last-change entry is added only when a date exists, so a device with no change
            // time has no such row.
            retTab.put(getResources().getString(AppResources.StringRes.menu_lastchange), lc);
        }
        return retTab;
    }

    @Override
    public void changeIconDefault() {
        // Icon priority: custom image, then custom URL, then counter type, then the generic icon.
        // Both custom forms are applied as sequence 0.
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else if (mDevice != null) {
            DevCounter d = (DevCounter)mDevice;
            // When a device is bound but its type is not "1" to "4", no icon is changed at all.
            if(d.getCounterType().equalsIgnoreCase("1")) {
                changeIcons(mIHm.mCurIcons.CNT_HYGRO_TODAY.dash);
            } else if(d.getCounterType().equalsIgnoreCase("2")) {
                changeIcons(mIHm.mCurIcons.CNT_GAS_TODAY.dash);
            } else if(d.getCounterType().equalsIgnoreCase("3")) {
                changeIcons(mIHm.mCurIcons.CNT_ELEC_TODAY.dash);
            } else if(d.getCounterType().equalsIgnoreCase("4")) {
                changeIcons(mIHm.mCurIcons.CNT_FUEL_TODAY.dash);
            }
        } else {
            // The generic "today" icon is used only when no device is bound.
            changeIcons(mIHm.mCurIcons.CNT_GENERIC_TODAY.dash);
        }
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        return(device instanceof DevCounter);
    }
}
