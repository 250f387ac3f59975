/*
 * List row for a smoke sensor. All behaviour comes from the security-sensor list base, and this
 * class only supplies the smoke list icon as the default.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

public class WidgetSmokeList extends AWidgetSecuritySensor {

	@Override
	protected int getDefaultIconIdx() {
		return mIHm.mCurIcons.DEV_SMOKE.list;
	}

	public WidgetSmokeList(Context context) {
		super(context);
	}
    public WidgetSmokeList(Context context, AttributeSet attrs) {
    	super(context, attrs);
	}

}
