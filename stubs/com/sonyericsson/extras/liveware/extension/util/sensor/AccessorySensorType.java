// Stand-in for the Sony SmartExtension sensor type (com.sonyericsson.extras.liveware.extension.util.sensor,
// not served by any registry).
package com.sonyericsson.extras.liveware.extension.util.sensor;

public class AccessorySensorType {

    private final String name;

    public AccessorySensorType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
