/*
 * List row for a gas alert sensor, inheriting the security-sensor row and supplying only the
 * DEV_GASALERT list icon as default.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

public class WidgetGasAlertList extends AWidgetSecuritySensor {
    public WidgetGasAlertList(Context context) {
        super(context);
    }
    public WidgetGasAlertList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_GASALERT.list;
    }
}
