/*
 * Door sensor list row. Its behaviour comes from the security-sensor list base; this class only
 * picks the door entry of the current icon set as the default icon.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

public class WidgetDoorList extends AWidgetSecuritySensor {

    public WidgetDoorList(Context context) {
        super(context);
    }

    public WidgetDoorList(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_DOOR.list;
    }
}
