/*
 * Makes the multi-switch list widget open the alarm state dialog for its device when its button is
 * pressed.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.galnono.common.IHUtils;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHApplication;
import com.galnono.common.devices.DevAlarmState;

public class WidgetAlarmStateList extends WidgetMultiSwitchList {

	public WidgetAlarmStateList(Context context) {
		super(context);
	}

	public WidgetAlarmStateList(Context context, AttributeSet set) {
		super(context, set); 
	}
	
	@Override
	public void showButtonPopup() {
		// Gets the current device activity from the application's main object so the dialog has an
		// activity to attach to.
		IHDevActivity activity = ((IHApplication) getContext().getApplicationContext()).getIHMain().getCurrentIHDevActivity();

		IHUtils.showAlarmStateDialog(activity, (DevAlarmState) mDevice);
	}
}
