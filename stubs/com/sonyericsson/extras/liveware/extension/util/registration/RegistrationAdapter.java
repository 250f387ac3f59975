// Stand-in for the Sony SmartExtension registration reader (com.sonyericsson.extras.liveware.extension.util.registration,
// not served by any registry): looks up what a host application registered about its accessories.
// The stand-in keeps that registration in a preferences file of its own: a host application (none is
// installed here; a test plays it) announces its accessory with a registration-request intent, which
// ExtensionService records with registerHost(); until then no host is known.
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.sonyericsson.extras.liveware.extension.util.sensor.AccessorySensor;
import com.sonyericsson.extras.liveware.extension.util.sensor.AccessorySensorType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RegistrationAdapter {

    static final String PREFS = "aef_registration";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * @return the host application and its accessory, or null when that host never registered
     */
    public static HostApplicationInfo getHostApplication(Context context, String hostAppPackageName) {
        if (hostAppPackageName == null) {
            return null;
        }
        SharedPreferences p = prefs(context);
        String key = "host_" + hostAppPackageName;
        if (!p.contains(key + "_width")) {
            return null;
        }
        int width = p.getInt(key + "_width", 0);
        int height = p.getInt(key + "_height", 0);
        List<AccessorySensor> sensors = new ArrayList<AccessorySensor>();
        String sensorNames = p.getString(key + "_sensors", "");
        for (String name : sensorNames.split(",")) {
            if (name.length() > 0) {
                sensors.add(new AccessorySensor(context, new AccessorySensorType(name), hostAppPackageName));
            }
        }
        List<DisplayInfo> displays = Collections.singletonList(new DisplayInfo(width, height));
        return new HostApplicationInfo(Collections.singletonList(new DeviceInfo(displays, sensors)));
    }

    /**
     * Records the accessory of a host application: its display size and the names of its sensors.
     */
    public static HostApplicationInfo registerHost(Context context, String hostAppPackageName, int width, int height, String[] sensorNames) {
        StringBuilder sb = new StringBuilder();
        if (sensorNames != null) {
            for (String s : sensorNames) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(s);
            }
        }
        String key = "host_" + hostAppPackageName;
        prefs(context).edit().putInt(key + "_width", width).putInt(key + "_height", height)
                .putString(key + "_sensors", sb.toString()).commit();
        return getHostApplication(context, hostAppPackageName);
    }

    /**
     * Records that this extension is registered with the host applications, with the registration
     * values it gave (extension_key, name, configurationActivity, icons...).
     * @return the extension id
     */
    public static int registerExtension(Context context, ContentValues registration) {
        SharedPreferences p = prefs(context);
        int id = p.getInt("extension_id", -1);
        SharedPreferences.Editor editor = p.edit();
        if (id == -1) {
            id = 1;
            editor.putInt("extension_id", id);
        }
        for (String key : registration.keySet()) {
            Object value = registration.get(key);
            editor.putString("extension_" + key, value != null ? value.toString() : null);
        }
        editor.commit();
        return id;
    }

    /**
     * @return the id under which this extension is registered, -1 if it is not
     */
    public static int getExtensionId(Context context) {
        return prefs(context).getInt("extension_id", -1);
    }
}
