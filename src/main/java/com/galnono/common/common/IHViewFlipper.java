package com.galnono.common.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The ViewFlipper the widgets use to switch between their icon states (and between a sensor
 * value and its mini graph). Built from layouts or in code.
 */
public class IHViewFlipper extends ViewFlipper {

    public IHViewFlipper(Context context) {
        super(context);
    }

    public IHViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
