// Stand-in for the Sony SmartExtension base service (com.sonyericsson.extras.liveware.extension.util,
// not served by any registry). The host application (SmartConnect; none is installed here, a test plays
// it) sends its intents to the extension's receiver, which starts this service with them. The service
// registers the extension when the host asks for it, creates the control of a host on "control.START"
// and hands the host's events (keys, touches, swipes, clicks, menu, list requests, sensor readings)
// on to it. The control answers the host through broadcast intents (see ControlExtension).
package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.control.ControlListItem;
import com.sonyericsson.extras.liveware.extension.util.control.ControlObjectClickEvent;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;
import com.sonyericsson.extras.liveware.extension.util.registration.HostApplicationInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationAdapter;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;
import com.sonyericsson.extras.liveware.extension.util.sensor.AccessorySensor;

import java.util.HashMap;
import java.util.Map;

public abstract class ExtensionService extends Service {

    private static final String TAG = "ExtensionService";

    public static final String ACTION_REGISTER_REQUEST = "com.sonyericsson.extras.liveware.aef.registration.EXTENSION_REGISTER_REQUEST";
    public static final String ACTION_ACCESSORY_CONNECTION = "com.sonyericsson.extras.liveware.aef.registration.ACCESSORY_CONNECTION";
    public static final String CONTROL = "com.sonyericsson.extras.aef.control.";
    public static final String ACTION_SENSOR_EVENT = "com.sonyericsson.extras.aef.sensor.EVENT";
    /** Extra naming the host application that sent the intent. */
    public static final String EXTRA_HOST_PACKAGE = "aha_package_name";

    protected final String mExtensionKey;
    private final Map<String, ControlExtension> mControls = new HashMap<String, ControlExtension>();

    public ExtensionService(String extensionKey) {
        mExtensionKey = extensionKey;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            handleHostIntent(intent);
        }
        return START_NOT_STICKY;
    }

    private void handleHostIntent(Intent intent) {
        String action = intent.getAction();
        String host = intent.getStringExtra(EXTRA_HOST_PACKAGE);
        if (host == null) {
            Log.w(TAG, "Intent without host application: " + action);
            return;
        }
        if (ACTION_REGISTER_REQUEST.equals(action) || ACTION_ACCESSORY_CONNECTION.equals(action)) {
            register(host, intent);
            return;
        }
        if (ACTION_SENSOR_EVENT.equals(action)) {
            // In this stub, sensor readings arrive as intent extras and are passed to
            // AccessorySensor. The library's AccessorySensor instead gets them from the host
            // application over a local socket.
            AccessorySensor.dispatchEvent(host, intent.getStringExtra("sensor_type"), intent.getFloatArrayExtra("sensor_values"));
            return;
        }
        if (!action.startsWith(CONTROL)) {
            return;
        }
        String event = action.substring(CONTROL.length());
        ControlExtension control = mControls.get(host);
        if ("START".equals(event)) {
            if (control == null) {
                try {
                    control = createControlExtension(host);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "No control for " + host + ": " + e.getMessage());
                    return;
                }
                if (control == null) {
                    return;
                }
                mControls.put(host, control);
            }
            control.onStart();
            return;
        }
        if (control == null) {
            return;
        }
        if ("RESUME".equals(event)) {
            control.onResume();
        } else if ("PAUSE".equals(event)) {
            control.onPause();
        } else if ("STOP".equals(event)) {
            control.onStop();
            control.onDestroy();
            mControls.remove(host);
            if (mControls.isEmpty() && !keepRunningWhenConnected()) {
                stopSelf();
            }
        } else if ("KEY_EVENT".equals(event)) {
            control.onKey(intent.getIntExtra("key_action", 0), intent.getIntExtra("key_code", 0), intent.getLongExtra("timestamp", 0));
        } else if ("TOUCH_EVENT".equals(event)) {
            control.onTouch(new ControlTouchEvent(intent.getIntExtra("touch_action", 0)));
        } else if ("SWIPE_EVENT".equals(event)) {
            control.onSwipe(intent.getIntExtra("swipe_direction", 0));
        } else if ("OBJECT_CLICK_EVENT".equals(event)) {
            control.onObjectClick(new ControlObjectClickEvent(intent.getIntExtra("click_type", 0), intent.getIntExtra("layout_reference", -1)));
        } else if ("MENU_ITEM_SELECTED".equals(event)) {
            control.onMenuItemSelected(intent.getIntExtra("menu_item_id", -1));
        } else if ("LIST_REQUEST_ITEM".equals(event)) {
            control.onRequestListItem(intent.getIntExtra("layout_reference", -1), intent.getIntExtra("list_item_position", -1));
        } else if ("LIST_ITEM_CLICK".equals(event)) {
            ControlListItem item = new ControlListItem();
            item.layoutReference = intent.getIntExtra("layout_reference", -1);
            item.listItemId = intent.getIntExtra("list_item_id", -1);
            item.listItemPosition = intent.getIntExtra("list_item_position", -1);
            control.onListItemClick(item, intent.getIntExtra("click_type", 0), intent.getIntExtra("list_item_layout_reference", -1));
        }
    }

    /**
     * Records the host's accessory (display size and sensors, as the host describes them) and, when the
     * extension can run on it, registers the extension with the host.
     */
    private void register(String host, Intent intent) {
        HostApplicationInfo info = RegistrationAdapter.registerHost(this, host,
                intent.getIntExtra("display_width", 0), intent.getIntExtra("display_height", 0),
                intent.getStringArrayExtra("sensors"));
        RegistrationInformation registration = getRegistrationInformation();
        if (registration.isSupportedControlAvailable(this, info) && registration.isSupportedSensorAvailable(this, info)) {
            // Here registration is only written to this package's own preferences. The library
            // writes it into the host application's registration content provider.
            RegistrationAdapter.registerExtension(this, registration.getExtensionRegistrationConfiguration());
        } else {
            Log.w(TAG, "The accessory of " + host + " is not supported");
        }
    }

    @Override
    public void onDestroy() {
        for (ControlExtension control : mControls.values()) {
            control.onDestroy();
        }
        mControls.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected abstract RegistrationInformation getRegistrationInformation();

    protected abstract boolean keepRunningWhenConnected();

    /**
     * The control shown on the accessory of the given host application; none by default.
     */
    public ControlExtension createControlExtension(String hostAppPackageName) {
        return null;
    }
}
