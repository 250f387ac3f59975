/*
 * Generic sensor dashboard tile that behaves exactly like WidgetGenericSensorDash; only the layout
 * resource named by its static WIDGET_LAYOUTRESOURCE differs.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.galnono.common.AppResources;

public class WidgetGenericSensorDash2 extends WidgetGenericSensorDash {

    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_gensensor_dash_2;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_sensor_dash_desc;

    protected boolean valueToUse = false;

    public WidgetGenericSensorDash2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
