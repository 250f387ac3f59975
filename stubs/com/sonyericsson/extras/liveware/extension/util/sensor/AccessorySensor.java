// Stand-in for the Sony SmartExtension sensor (com.sonyericsson.extras.liveware.extension.util.sensor,
// not served by any registry): a sensor of an accessory. A listener can be registered only when the
// host application registered an accessory with a sensor of this type; the readings the host sends
// reach it through ExtensionService (dispatchEvent).
package com.sonyericsson.extras.liveware.extension.util.sensor;

import android.content.Context;

import com.sonyericsson.extras.liveware.extension.util.registration.DeviceInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.HostApplicationInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationAdapter;

import java.util.HashMap;
import java.util.Map;

public class AccessorySensor {

    private static final Map<String, AccessorySensorEventListener> listeners = new HashMap<String, AccessorySensorEventListener>();

    private final Context context;
    private final AccessorySensorType type;
    private final String hostAppPackageName;

    public AccessorySensor(Context context, AccessorySensorType type, String hostAppPackageName) {
        this.context = context;
        this.type = type;
        this.hostAppPackageName = hostAppPackageName;
    }

    public AccessorySensorType getType() {
        return type;
    }

    private static String key(String host, String typeName) {
        return host + "/" + typeName;
    }

    public void registerInterruptListener(AccessorySensorEventListener listener) throws AccessorySensorException {
        HostApplicationInfo host = (context != null) ? RegistrationAdapter.getHostApplication(context, hostAppPackageName) : null;
        if (host != null) {
            for (DeviceInfo device : host.getDevices()) {
                for (AccessorySensor sensor : device.getSensors()) {
                    if (sensor.getType().getName().equals(type.getName())) {
                        synchronized (listeners) {
                            listeners.put(key(hostAppPackageName, type.getName()), listener);
                        }
                        return;
                    }
                }
            }
        }
        throw new AccessorySensorException("No " + type.getName() + " on an accessory connected through " + hostAppPackageName);
    }

    public void unregisterListener() {
        synchronized (listeners) {
            listeners.remove(key(hostAppPackageName, type.getName()));
        }
    }

    /**
     * Hands a reading sent by the host application to the listener registered for that sensor.
     * @return false when no listener is registered
     */
    public static boolean dispatchEvent(String hostAppPackageName, String typeName, float[] values) {
        AccessorySensorEventListener listener;
        synchronized (listeners) {
            listener = listeners.get(key(hostAppPackageName, typeName));
        }
        if (listener == null) {
            return false;
        }
        listener.onSensorEvent(new AccessorySensorEvent(values));
        return true;
    }
}
