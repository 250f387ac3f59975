/*
 * Adds the alarm state dashboard widget on top of the multi-switch dashboard widget, changing the
 * action when the button is pressed and the default icon.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.galnono.common.IHUtils;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.devices.DevAlarmState;
import com.galnono.common.devices.DevMultiSwitch;

public class WidgetAlarmStateDash extends WidgetMultiSwitchDash {

	/**
	 * Public static layout and description ids, read without an instance to inflate and describe
	 * this widget type.
	 */
	public static int WIDGET_LAYOUTRESOURCE = LayoutRes.widget_alarmstate_dash;
	public static int WIDGET_DESCRIPTION = StringRes.widget_alarmstate_dash_desc;

	public WidgetAlarmStateDash(Context context) {
		super(context);
	}

	public WidgetAlarmStateDash(Context context, AttributeSet set) {
		super(context, set); 
	}
	
	@Override
	public void showButtonPopup() {
		// Works only when validateDevice accepts the device; the alarm state dialog opens after
		// any confirmation that askConfirmationIfNeeded asks for, and cancelling does nothing.
		if (validateDevice(mDevice))
			askConfirmationIfNeeded(new IDashAction() {
				@Override
				public void performAction() { IHUtils.showAlarmStateDialog(activity, (DevAlarmState) mDevice); }
				@Override
				public void cancelAction() { }
			});
	}

    @Override
    public void changeIconDefault() {
        // A custom image comes first, then a custom URL, then the built-in icon.
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
        	DevMultiSwitch dev = (DevMultiSwitch) mDevice;
        	
        	// The siren icon is used in demo mode or when the device or its status has no icon of
        	// its own; otherwise the icon is left for the status to supply.
        	if (isDemoMode || dev == null || dev.getStatus() == null || !dev.getStatus().hasIcon()) {
        		 changeIcons(mIHm.mCurIcons.DEV_SIREN.dash);
        	}
        }
    }
}
