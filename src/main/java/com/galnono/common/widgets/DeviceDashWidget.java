/*
 * Abstract base for device dashboard widgets, adding only IHWidget's two constructors.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

public abstract class DeviceDashWidget extends IHWidget {
	
	public DeviceDashWidget(Context context) {
		super(context);
	}
	
	public DeviceDashWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
