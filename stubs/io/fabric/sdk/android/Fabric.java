// Stand-in for Fabric (io.fabric.sdk.android, not served by any registry), the start-up of the
// Crashlytics crash reporter. No Fabric service is reachable here, so the kits it is given start no
// upload.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric singleton;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }
}
