package com.galnono.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.IHDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The user's steps that the connector tests share: the device list, a system's wizard, waiting for the box. */
final class SystemSteps {
    private SystemSteps() { }

    static IHMain main() {
        return ((IHApplication) RuntimeEnvironment.getApplication()).getIHMain();
    }

    /** A setting read through IHMain.getInternalParam (e.g. a cloud server pointed at this machine). */
    static void setting(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("INTERNAL_" + key, value).commit();
    }

    /** The launcher's device list after the first run: dialogs accepted, the Demo system loaded. */
    static ActivityController<DetailedHAActivity> openDeviceList() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<DetailedHAActivity> list = Robolectric.buildActivity(DetailedHAActivity.class, launch).setup();
        Start.acceptDialogs();
        waitFor("the Demo system's devices", () -> !main().getDevices().isEmpty());
        return list;
    }

    /**
     * "Add a system", this kind picked: the wizard that PrefsCommon starts for it (its CONN_WIZARD,
     * with the kind's short name), once IHMain allows one more system.
     */
    @SuppressWarnings("unchecked")
    static <A extends Activity> A startWizard(Activity from, Class<? extends IHConnector> kind) throws Exception {
        assertTrue("the free version allows a second system", main().prepareAddConnector(from, kind));
        Class<? extends Activity> wizard = (Class<? extends Activity>) kind.getField("CONN_WIZARD").get(null);
        Intent intent = new Intent(from, wizard).putExtra("shortname", (String) kind.getField("CONN_SHORTNAME").get(null));
        return (A) Robolectric.buildActivity(wizard, intent).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The wizard's Next (Finish on the last page). */
    static void next(Activity a) {
        a.findViewById(R.id.btn_action_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (clock included) until cond holds, the box's answers arriving meanwhile. */
    static void waitFor(String what, BooleanSupplier cond) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    static IHConnector connector(String uniqueId) {
        for (IHConnector c : main().getIHConnectors())
            if (c.getUniqueId().equals(uniqueId))
                return c;
        return null;
    }

    /** The device of a system with this name, once its connector has loaded it. */
    static IHDevice device(String uniqueId, String name) {
        IHConnector c = connector(uniqueId);
        if (c != null)
            for (IHDevice d : main().getDevicesFromConnector(c))
                if (name.equals(d.getName()))
                    return d;
        return null;
    }
}
