/*
 * Robolectric tests of the ZiBase connector, from its wizard to the device list, run against a
 * ZiBaseServer that the zibase_server setting points the app at. The server is built before each
 * test with a module, a temperature sensor and a macro in the room Hall, and stopped after it.
 * Both tests open the list, pause it and go through runWizard, whose Next makes the wizard test
 * the login. The right password leads on to the box's group and devices, changes made on the
 * server, and commands sent back to it. A wrong password leads to a cancelled wizard and no stored
 * ZB_ connector.
 */
package com.galnono.common;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.galnono.common.conf.ZiBaseWizardActivity;
import com.galnono.common.connectors.IHConn_ZiBase;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTempHygro;
import com.galnono.common.groups.IHGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.ZiBaseServer;

import static com.galnono.common.SystemSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A ZiBase reached through the ZiBase platform: added through its wizard, loaded, refreshed, commanded. */
@RunWith(RobolectricTestRunner.class)
public class ZiBaseConnectorTest {
    /**
     * Box identifier the server reports: the result dialog and the name field must show it, and
     * the connector id is ZB_ plus it.
     */
    private static final String BOX = "ZiBase005A3B";
    private ZiBaseServer zibase;

    @Before
    public void startPlatform() throws Exception {
        // Account jdoe with password secret; refusedLoginAddsNothing types wrong instead, and
        // expects it to be refused.
        zibase = new ZiBaseServer("jdoe", "secret", BOX);
        zibase.addModule("A3", "Hall light", "Hall");
        zibase.addTemperatureSensor("439157761", "Hall thermometer", "Hall", 19.5, 45);
        zibase.addMacro("2", "Away", "Hall");
        setting("zibase_server", zibase.server());
    }

    @After
    public void stopPlatform() {
        // Null when the constructor threw in startPlatform, which JUnit still follows with this
        // method.
        if (zibase != null)
            zibase.stop();
    }

    @Test
    public void boxIsAddedListedRefreshedAndCommanded() throws Exception {
        ActivityController<DetailedHAActivity> list = openDeviceList();
        list.pause();
        ZiBaseWizardActivity wizard = runWizard(list.get(), "secret");
        assertTrue(closeResultDialog().contains(BOX));
        next(wizard);
        TextView name = wizard.findViewById(R.id.zibase_wiz_name);
        waitFor("the box's name", () -> BOX.equals(name.getText().toString()));
        next(wizard);
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());

        list.resume();
        // Group ids append _G_ and the room name, so the room Hall gives ZB_ZiBase005A3B_G_Hall.
        String id = "ZB_" + BOX;
        waitFor("the box's devices", () -> device(id, "Hall light") != null);
        IHGroup hall = main().findGroupFromUniqueID(id + "_G_Hall");
        assertEquals("Hall", hall.getName());
        // A wrong device type fails here with ClassCastException: the module must load as a
        // switch, the sensor as temperature and hygrometry, and the macro as a scene.
        DevSwitch light = (DevSwitch) device(id, "Hall light");
        DevTempHygro thermometer = (DevTempHygro) device(id, "Hall thermometer");
        DevScene away = (DevScene) device(id, "Away");
        assertTrue(light.getGroups().contains(hall) && thermometer.getGroups().contains(hall) && away.getGroups().contains(hall));
        // Constant-first equals keeps the wait false, instead of throwing, while a status or value
        // is still null.
        waitFor("the first values", () -> Boolean.FALSE.equals(light.getStatus()) && Double.valueOf(19.5).equals(thermometer.getTempValue()));

        zibase.setModule("A3", true);
        zibase.setTemperature("439157761", 21.0, 50);
        waitFor("the box's changes", () -> Boolean.TRUE.equals(light.getStatus())
                && Double.valueOf(21.0).equals(thermometer.getTempValue()) && Double.valueOf(50).equals(thermometer.getHygroValue()));

        light.setStatusFromUI(false);
        // Waits on the server's state, so it passes only once the UI command has reached the box.
        waitFor("the light switched off", () -> !zibase.isOn("A3"));
        assertTrue(away.launchSceneFromUI());
        assertEquals("2", zibase.macrosRun().get(0));
    }

    /** A login the platform refuses: the wizard says so, finds no box and adds nothing. */
    @Test
    public void refusedLoginAddsNothing() throws Exception {
        ActivityController<DetailedHAActivity> list = openDeviceList();
        list.pause();
        ZiBaseWizardActivity wizard = runWizard(list.get(), "wrong");
        assertEquals(wizard.getString(R.string.msg_zibaseconnissue), closeResultDialog());
        next(wizard);
        TextView name = wizard.findViewById(R.id.zibase_wiz_name);
        waitFor("the failed test", () -> wizard.getString(R.string.msg_zibaseconnissue).equals(name.getText().toString()));
        next(wizard);
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wizard).getResultCode());
        // The empty default makes a missing pref_connectors count as no connector stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(wizard).getString("pref_connectors", "").contains("ZB_"));
    }

    /** First page filled, Next: the wizard tests the connection. */
    private ZiBaseWizardActivity runWizard(Activity from, String password) throws Exception {
        ZiBaseWizardActivity wizard = startWizard(from, IHConn_ZiBase.class);
        type(wizard, R.id.zibase_wiz_login, "jdoe");
        type(wizard, R.id.zibase_wiz_password, password);
        next(wizard);
        return wizard;
    }
}
