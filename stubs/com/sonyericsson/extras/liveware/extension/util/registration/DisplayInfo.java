// Stand-in for the Sony SmartExtension display description (com.sonyericsson.extras.liveware.extension.util.registration,
// not served by any registry): the size of an accessory's display.
package com.sonyericsson.extras.liveware.extension.util.registration;

public class DisplayInfo {

    private final int width;
    private final int height;

    public DisplayInfo(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean sizeEquals(int width, int height) {
        return this.width == width && this.height == height;
    }
}
