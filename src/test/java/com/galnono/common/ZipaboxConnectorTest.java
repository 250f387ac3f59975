/*
 * Robolectric test of the Zipabox connector against a ZipaboxServer that the zipabox_url setting
 * points the app at. The server is built before each test with one account and box, a room holding
 * a switch, and a scene, and it is stopped after the test. The test signs in through the wizard,
 * waits for the box in its spinner and finishes it. It then checks the list's group and devices, a
 * change made at the box after the server drops its sessions, and commands sent back.
 */
package com.galnono.common;

import android.app.Activity;
import android.widget.Spinner;

import com.galnono.common.conf.ZipaboxConfWizardActivity;
import com.galnono.common.connectors.IHConn_Zipabox;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.groups.IHGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.ZipaboxServer;

import static com.galnono.common.SystemSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A Zipabox through the Zipato cloud: added through its wizard, loaded, refreshed, commanded. */
@RunWith(RobolectricTestRunner.class)
public class ZipaboxConnectorTest {
    /**
     * Box serial: the spinner shows it as Cottage - 0211AB4C5D, with the box name given to the
     * server, and the connector id is ZP_ plus it.
     */
    private static final String SERIAL = "0211AB4C5D";
    private ZipaboxServer zipato;

    @Before
    public void startCloud() throws Exception {
        zipato = new ZipaboxServer("jdoe@example.org", "secret", SERIAL, "Cottage");
        // Room 4 becomes the group ZP_0211AB4C5D_G_4, keyed by room number where the ZiBase test
        // keys groups by room name.
        zipato.addRoom(4, "Garden");
        zipato.addSwitch("c1a2", "Garden lights", 4, false);
        // The scene is given no room, and the test expects it in the app's default group.
        zipato.addScene("s-77", "Party");
        setting("zipabox_url", zipato.url());
    }

    @After
    public void stopCloud() {
        if (zipato != null)
            zipato.stop();
    }

    @Test
    public void boxIsAddedListedRefreshedAndCommanded() throws Exception {
        ActivityController<DetailedHAActivity> list = openDeviceList();
        list.pause();
        ZipaboxConfWizardActivity wizard = startWizard(list.get(), IHConn_Zipabox.class);
        type(wizard, R.id.zipabox_wiz_login, "jdoe@example.org");
        type(wizard, R.id.zipabox_wiz_password, "secret");
        next(wizard);
        Spinner boxes = wizard.findViewById(R.id.zipabox_wiz_serial);
        // Constant-first equals keeps the wait false while the spinner has no selected item yet.
        waitFor("the account's box", () -> ("Cottage - " + SERIAL).equals(boxes.getSelectedItem()));
        next(wizard);
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());

        list.resume();
        String id = "ZP_" + SERIAL;
        waitFor("the box's devices", () -> device(id, "Garden lights") != null);
        IHGroup garden = main().findGroupFromUniqueID(id + "_G_4");
        assertEquals("Garden", garden.getName());
        DevSwitch lights = (DevSwitch) device(id, "Garden lights");
        DevScene party = (DevScene) device(id, "Party");
        assertTrue(lights.getGroups().contains(garden) && party.getGroups().contains(main().getOrCreateDefaultGroup()));
        waitFor("the first state", () -> Boolean.FALSE.equals(lights.getStatus()));

        // The cloud drops the session and the lights are switched on at the box: the refresh logs in again
        zipato.forgetSessions();
        zipato.setState("c1a2", true);
        waitFor("the box's change", () -> Boolean.TRUE.equals(lights.getStatus()));

        lights.setStatusFromUI(false);
        // Reads the server's state, so it passes only once the command has reached the cloud.
        waitFor("the lights switched off", () -> !zipato.isOn("c1a2"));
        assertTrue(party.launchSceneFromUI());
        // s-77 is the Party scene's id; index 0 assumes no scene was run before.
        assertEquals("s-77", zipato.scenesRun().get(0));
    }
}
