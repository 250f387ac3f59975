/*
 * Generic sensor dashboard tile with its own layout that keeps WidgetGenericSensorDash's value
 * display but replaces the default-icon step.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.galnono.common.AppResources;

public class WidgetGenericSensorDash3 extends WidgetGenericSensorDash {
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_gensensor_dash_3;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_sensor_dash_desc;

    protected boolean valueToUse = false;

    public WidgetGenericSensorDash3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Left empty, so this widget sets no default icon.
     */
    @Override
    public void changeIconDefault() {
    }
}
