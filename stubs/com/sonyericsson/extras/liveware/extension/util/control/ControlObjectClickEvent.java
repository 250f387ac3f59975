// Stand-in for the Sony SmartExtension click event (com.sonyericsson.extras.liveware.extension.util.control,
// not served by any registry): a click on a view of the layout shown on the accessory.
package com.sonyericsson.extras.liveware.extension.util.control;

public class ControlObjectClickEvent {

    private final int clickType;
    private final int layoutReference;

    public ControlObjectClickEvent(int clickType, int layoutReference) {
        this.clickType = clickType;
        this.layoutReference = layoutReference;
    }

    public int getClickType() {
        return clickType;
    }

    public int getLayoutReference() {
        return layoutReference;
    }
}
