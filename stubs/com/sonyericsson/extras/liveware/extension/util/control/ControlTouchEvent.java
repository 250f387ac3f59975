// Stand-in for the Sony SmartExtension touch event (com.sonyericsson.extras.liveware.extension.util.control,
// not served by any registry): a touch on the accessory's screen.
package com.sonyericsson.extras.liveware.extension.util.control;

public class ControlTouchEvent {

    private final int action;

    public ControlTouchEvent(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
