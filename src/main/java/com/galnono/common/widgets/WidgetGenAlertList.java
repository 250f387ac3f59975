/*
 * List row for a general alert sensor, inheriting the security-sensor row and supplying only the
 * DEV_GENALERT list icon as default.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

public class WidgetGenAlertList extends AWidgetSecuritySensor {
    public WidgetGenAlertList(Context context) {
        super(context);
    }
    public WidgetGenAlertList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_GENALERT.list;
    }
}
