/*
 * Shows a CO2 reading on a dashboard tile as an integer with the device's unit, and sets its
 * default icon. setupWidget runs the base setup and then updateWidget, so the tile shows a value
 * as soon as it is created.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.devices.DevCO2;
import com.galnono.common.devices.IHDevice;

public class WidgetCO2Dash extends IHDashSensorWidget {
		
	public static int WIDGET_LAYOUTRESOURCE = LayoutRes.widget_co2_dash;
	public static int WIDGET_DESCRIPTION = StringRes.widget_sensor_dash_desc;
	protected boolean valueToUse = false;
	
	public WidgetCO2Dash(Context context, AttributeSet set) {
		super(context, set);
	}
	
	// Sets current display value in widget
	@Override
	public void updateWidget() {
		TextView tv = (TextView) findViewById(IdRes.val_co2);
		Double value = 1250d;

		if (mDevice != null) {
			DevCO2 device = (DevCO2) mDevice;

			value = device.getValue();
			if (value != null) {
				// The reading is cut to an integer, not rounded, so 812.9 shows as "812" followed
				// by the unit text; a null reading shows "N/A".
				tv.setText(value.intValue() + " " + device.getUnit(2).getValue());
			} else {
				tv.setText("N/A");
			}
		} else {
			// With no device bound, a fixed sample reading is shown; tv is checked for null only
			// in this branch.
			if (tv != null)
				tv.setText("482 ppm");
		}

		updateUIElements();
	}
	
	// Sets up widget, called at creation
	@Override
	public void setupWidget() {
		super.setupWidget();
		// Fills the value at once instead of waiting for the first device update.
		updateWidget();
	}

	@Override
 	public void changeIconDefault() {
		if (customDefaultIconImage() != null) {
			changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
		} else if (customDefaultIconUrl() != null) {
			changeIcons(Uri.parse(customDefaultIconUrl()), 0);
		} else {
        	changeIcons(mIHm.mCurIcons.DEV_CO2.dash);
        }
    }

	@Override
	public boolean validateDevice(IHDevice device) {
		// Only DevCO2 devices can be bound to this widget.
		return (device instanceof DevCO2);
	}

}
