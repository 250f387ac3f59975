/*
 * Gives the security sensor list widget the CO2 icon as its default icon.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

public class WidgetCO2AlertList extends AWidgetSecuritySensor  {
	
	/**
	 * Constructor
	 * @param context 	Context
	 */
	public WidgetCO2AlertList(Context context) {
		super(context);
	}
	
	public WidgetCO2AlertList(Context context, AttributeSet set) {
		super(context, set);
	}
	
	@Override
	protected int getDefaultIconIdx() { return mIHm.mCurIcons.DEV_CO2.list; }
}
