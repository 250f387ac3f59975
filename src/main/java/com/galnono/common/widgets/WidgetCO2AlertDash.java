/*
 * Sets the default icon of the CO2 alert dashboard widget, which is otherwise handled by the
 * security sensor dashboard base.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.galnono.common.IHUtils;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;

public class WidgetCO2AlertDash extends ADashWidgetSecuritySensor {
	
	public static int WIDGET_LAYOUTRESOURCE = LayoutRes.widget_co2alert_dash;
	public static int WIDGET_DESCRIPTION = StringRes.widget_security_dash_desc;

	public WidgetCO2AlertDash(Context context, AttributeSet set) {
		super(context, set);
	}

	@Override
	public void changeIconDefault() {
		if (customDefaultIconImage() != null) {
			Uri imgUri = IHUtils.getDrawableUri(getContext(), customDefaultIconImage());
			// The same custom image is applied to icon modes 0 and 2, so both states show it.
			changeIcons(imgUri, 0); 
			changeIcons(imgUri, 2); 
		} else if (customDefaultIconUrl() != null) {
			Uri imgUri = Uri.parse(customDefaultIconUrl());
			changeIcons(imgUri, 0); 
			changeIcons(imgUri, 2); 
		} else {
			// With no custom image or URL, the built-in CO2 icon is used for every mode.
			changeIcons(mIHm.mCurIcons.DEV_CO2.dash);
        }
    }
}
