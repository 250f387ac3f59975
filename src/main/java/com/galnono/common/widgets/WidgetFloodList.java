/*
 * List row for a flood sensor; only the default icon differs from the shared security-sensor row.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

public class WidgetFloodList extends AWidgetSecuritySensor {
    public WidgetFloodList(Context context) {
        super(context);
    }
    public WidgetFloodList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_FLOOD.list;
    }
}
