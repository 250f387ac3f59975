// Stand-in for Cling's AndroidUpnpServiceImpl (org.fourthline.cling.android, not served by any registry):
// the bound service holding the UPnP registry and control point. This stand-in has no network stack:
// its registry stays empty, so a search finds no device, as on a network where none answers.
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

public class AndroidUpnpServiceImpl extends Service {

    private final Registry registry = new Registry();
    private final ControlPoint controlPoint = new ControlPoint();
    private final IBinder binder = new LocalBinder();

    private class LocalBinder extends Binder implements AndroidUpnpService {
        @Override
        public Registry getRegistry() {
            return registry;
        }

        @Override
        public ControlPoint getControlPoint() {
            return controlPoint;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
