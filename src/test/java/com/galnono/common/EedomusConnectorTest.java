/*
 * Runs an EedomusServer whose URL is given to the program through the eedomus_url setting, drives
 * the EedomusWizard from the device list, then follows the box's room and devices into the main
 * model. startBox builds a new server for each test and stopBox stops it, so the tests share no
 * box state. The UI steps and the polling come from SystemSteps.
 */
package com.galnono.common;

import android.app.Activity;
import android.widget.TextView;

import com.galnono.common.conf.EedomusWizard;
import com.galnono.common.connectors.IHConn_eedomus;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.groups.IHGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.EedomusServer;

import static com.galnono.common.SystemSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** An eedomus box found through the eedomus cloud, then used on the LAN: added, loaded, refreshed, commanded. */
@RunWith(RobolectricTestRunner.class)
public class EedomusConnectorTest {
    /**
     * The serial ends the wizard's first result message and, after "EE_", forms the system id.
     */
    private static final String SERIAL = "EED1A2B3C";
    private EedomusServer eedomus;

    @Before
    public void startBox() throws Exception {
        eedomus = new EedomusServer("jdoe", "secret", SERIAL);
        eedomus.addRoom(2, "Kitchen");
        eedomus.addSwitch(1001, "Kitchen light", 2, false);
        eedomus.addTemperature(1002, "Kitchen temperature", 2, "19.5");
        // Set before any wizard starts, so the connector reaches this server.
        setting("eedomus_url", eedomus.url());
    }

    @After
    public void stopBox() {
        // eedomus is null when the server could not be built in startBox.
        if (eedomus != null)
            eedomus.stop();
    }

    @Test
    public void boxIsAddedListedRefreshedAndCommanded() throws Exception {
        ActivityController<DetailedHAActivity> list = openDeviceList();
        // The list is paused while the wizard runs and resumed once the wizard has finished with
        // RESULT_OK.
        list.pause();
        EedomusWizard wizard = startWizard(list.get(), IHConn_eedomus.class);
        type(wizard, R.id.eedomus_wiz_login, "jdoe");
        type(wizard, R.id.eedomus_wiz_password, "secret");
        next(wizard);
        assertTrue(closeResultDialog().endsWith(SERIAL));
        next(wizard);
        assertEquals(eedomus.address(), text(wizard, R.id.eedomus_wiz_ip));
        TextView serial = wizard.findViewById(R.id.eedomus_wiz_serial);
        // The serial field is filled in later, so it is polled rather than read once.
        waitFor("the box's serial", () -> SERIAL.equals(serial.getText().toString()));
        next(wizard);
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());

        list.resume();
        // The system id is "EE_" plus the serial, and a room's group id adds "_G_" and the room
        // number: room 2 gives EE_EED1A2B3C_G_2.
        String id = "EE_" + SERIAL;
        waitFor("the box's devices", () -> device(id, "Kitchen light") != null);
        IHGroup kitchen = main().findGroupFromUniqueID(id + "_G_2");
        assertEquals("Kitchen", kitchen.getName());
        DevSwitch light = (DevSwitch) device(id, "Kitchen light");
        DevTemperature temp = (DevTemperature) device(id, "Kitchen temperature");
        assertTrue(light.getGroups().contains(kitchen) && temp.getGroups().contains(kitchen));
        waitFor("the first values", () -> Boolean.FALSE.equals(light.getStatus()) && Double.valueOf(19.5).equals(temp.getValue()));

        // The box restarts (its sessions are lost) and its values change: the refresh logs in again
        eedomus.forgetSessions();
        // 100 on switch 1001 is read as on, and 22.5 on 1002 as the new temperature.
        eedomus.setValue(1001, "100");
        eedomus.setValue(1002, "22.5");
        waitFor("the box's changes", () -> Boolean.TRUE.equals(light.getStatus()) && Double.valueOf(22.5).equals(temp.getValue()));

        light.setStatusFromUI(false);
        // Switching off from the UI must write "0" for 1001 on the server.
        waitFor("the light switched off on the box", () -> "0".equals(eedomus.value(1001)));
    }

    @Test
    public void passwordWhoseDigestStartsWithZerosLogsIn() throws Exception {
        // The server from startBox is stopped and replaced with one that has another password, and
        // the URL is set again.
        eedomus.stop();
        eedomus = new EedomusServer("jdoe", "pass354", SERIAL); // MD5 00bebab9...
        setting("eedomus_url", eedomus.url());
        EedomusWizard wizard = startWizard(openDeviceList().get(), IHConn_eedomus.class);
        type(wizard, R.id.eedomus_wiz_login, "jdoe");
        type(wizard, R.id.eedomus_wiz_password, "pass354");
        next(wizard);
        assertTrue(closeResultDialog().endsWith(SERIAL));
    }
}
