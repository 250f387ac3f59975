// Stand-in for the Sony SmartExtension sensor error (com.sonyericsson.extras.liveware.extension.util.sensor,
// not served by any registry).
package com.sonyericsson.extras.liveware.extension.util.sensor;

public class AccessorySensorException extends Exception {

    public AccessorySensorException(String message) {
        super(message);
    }
}
