package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.AppResources.IdRes;

import java.util.HashMap;

/**
 * Generic widget class for widgets that are not bound to a device; the device name label is left empty.
 */
public abstract class IHDashGenericWidget extends IHDashWidget {

	public IHDashGenericWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void initializeParams(HashMap<String, String> params, String dashType, String did) {
		super.initializeParams(params, dashType, did);
		// Setup runs once the params are loaded, so the label is cleared on initialization.
		setupWidget();
	}
	
	@Override
	public void setupWidget() {
		super.setupWidget();
		// The shared device name label is blanked, since no device is bound to this widget.
		TextView ctrlText = (TextView)findViewById(IdRes.device_name);
		if (ctrlText != null) {
			ctrlText.setText("");
		}
	}
	
}
