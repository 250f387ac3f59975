/*
 * List row for a motion sensor that reuses AWidgetSecuritySensor and only picks the motion entry
 * of the current icon table as its default icon.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Widget displaying details for a Motion sensor.
 */
public class WidgetMotionList extends AWidgetSecuritySensor {

    public WidgetMotionList(Context context) {
        super(context);
    }

    public WidgetMotionList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_MOTION.list;
    }
}
