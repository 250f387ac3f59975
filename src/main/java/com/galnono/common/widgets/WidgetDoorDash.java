/*
 * Door sensor dashboard tile. All behaviour comes from the security-sensor dashboard base; this
 * class only supplies the layout and description resources.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.galnono.common.AppResources;

public class WidgetDoorDash extends ADashWidgetSecuritySensor {

    /* Generic static widget attributes */
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_door_dash;

    /* Widget description */
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_security_dash_desc;

    public WidgetDoorDash(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

}
