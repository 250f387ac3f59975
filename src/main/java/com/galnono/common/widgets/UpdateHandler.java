/*
 * Forwards messages to a widget that it holds only weakly, so pending messages do not keep the
 * widget in memory. Its constructors take only an IHWidget or an IHDashWidget, and handleMessage
 * dispatches on that type. Once the widget has been collected, messages are dropped.
 */
package com.galnono.common.widgets;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Static handler to avoid memory leaks.
 *
 */
public class UpdateHandler extends Handler {

    private final WeakReference<Object> mWidget;

    UpdateHandler(IHWidget widget) {
        mWidget = new WeakReference<Object>(widget);
    }

    UpdateHandler(IHDashWidget widget) {
        mWidget = new WeakReference<Object>(widget);
    }

    @Override
    public void handleMessage(Message msg) {

        Object widget = mWidget.get();

        if (widget != null) {
            if (widget instanceof IHWidget) {
                ((IHWidget)widget).handleMessage(msg);
            } else if (widget instanceof IHDashWidget) {
                ((IHDashWidget)widget).handleMessage(msg);
            }
        }
    }
}
