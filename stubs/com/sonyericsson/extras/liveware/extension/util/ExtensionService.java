// Stand-in for the Sony SmartExtension base service (com.sonyericsson.extras.liveware.extension.util,
// not served by any registry). With no SmartConnect host application and no accessory connected,
// no host ever asks for a registration or a control, so the service only runs and stays idle.
package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

public abstract class ExtensionService extends Service {

    protected final String mExtensionKey;

    public ExtensionService(String extensionKey) {
        mExtensionKey = extensionKey;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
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
