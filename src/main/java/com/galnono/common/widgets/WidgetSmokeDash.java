/*
 * Dashboard tile for a smoke sensor. Its display logic comes from the security-sensor dashboard
 * base, and its only own code chooses the default icons.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.IHUtils;

public class WidgetSmokeDash extends ADashWidgetSecuritySensor {
	
	public static int WIDGET_LAYOUTRESOURCE = LayoutRes.widget_smoke_dash;
	public static int WIDGET_DESCRIPTION = StringRes.widget_security_dash_desc;
	
	public WidgetSmokeDash(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @Override
    public void changeIconDefault() {
        // The order is a custom default image resource, then a custom default URL, then the smoke
        // dash icon of the current set. Both custom cases apply the same URI to slots 0 and 2.
        if (customDefaultIconImage() != null) {
            Uri uri = IHUtils.getDrawableUri(getContext(), customDefaultIconImage());
            changeIcons(uri, 0);
            changeIcons(uri, 2);
        }
        else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
            changeIcons(Uri.parse(customDefaultIconUrl()), 2);
        }
        else {
            changeIcons(mIHm.mCurIcons.DEV_SMOKE.dash);
        }
    }
}
