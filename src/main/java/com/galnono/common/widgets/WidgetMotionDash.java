/*
 * Dash widget for a motion sensor that takes all of its behaviour from ADashWidgetSecuritySensor
 * and only supplies its layout and description resource ids as static fields.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;

/**
 * Widget displaying a dash view for a Motion Sensor.
 */
public class WidgetMotionDash extends ADashWidgetSecuritySensor {

    public static int WIDGET_LAYOUTRESOURCE = LayoutRes.widget_motion_dash;
    public static int WIDGET_DESCRIPTION = StringRes.widget_security_dash_desc;

    public WidgetMotionDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
