/*
 * Robolectric tests that take each LAN connector through its own wizard against a local HTTP
 * server started with serve, which holds the box's rooms, devices and state. Each test opens the
 * device list, fills the wizard's fields, advances with next and waits for the connection test,
 * then looks up the saved connector with backToList. It checks groups and devices by unique IDs
 * built from a connector prefix, the box's identifier and the box's own IDs. It then changes state
 * on the server and waits for the app to show it, and drives devices from the UI and waits for the
 * server to record the command. The fault tests check that a failed wizard leaves the saved
 * connector count at 1.
 */
package com.galnono.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnono.common.connectors.IHConn_HC2;
import com.galnono.common.connectors.IHConn_HUE;
import com.galnono.common.connectors.IHConn_IPX800;
import com.galnono.common.connectors.IHConn_IPX800v4;
import com.galnono.common.connectors.IHConn_ISS;
import com.galnono.common.connectors.IHConn_LightManager;
import com.galnono.common.connectors.IHConn_WizzConso;
import com.galnono.common.connectors.IHConn_XEcoDevices;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.DevCounter;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevRGBLightDim;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTeleInfo;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.groups.IHGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.EcoDevicesServer;
import standin.HC2Server;
import standin.HueBridgeServer;
import standin.IPX800Server;
import standin.IPX800v4Server;
import standin.ISSServer;
import standin.LightManagerServer;

import static com.galnono.common.SystemSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Systems (job 4) for the Java connectors reached over the LAN: each is added through the wizard
 * the program starts for it, pointed at a stand-in box on 127.0.0.1 (stubs/standin); then its
 * rooms and devices must be in IHMain, a change on the box must show after the refresh, and a
 * device action must reach the box and change its state. The free version allows 2 systems: the
 * Demo system of the first run plus the one added.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectorsLocalTest {

    /**
     * Runs after every test, including those that stop a server themselves, so no server started
     * through serve outlives its test.
     */
    @After
    public void stopServers() {
        SystemSteps.stopServers();
    }

    // ---------------------------------------------------------------------------------------
    // ISS

    @Test
    public void iss_addedThroughWizard_listsRefreshesAndCommands() throws Exception {
        // The box name "home1" is what the connection test shows, and it is part of every ID
        // below: connector ISS_home1, rooms ISS_home1_G_<room>, devices ISS_home1_D_<id>, scenes
        // ISS_home1_S_<id>.
        ISSServer box = serve(new ISSServer("home1"));
        // With a login required, the wizard's login and password fields must be filled; the player
        // test below leaves them empty with a server that asks for none.
        box.requireLogin("admin", "secret");
        box.addRoom("r1", "Living room");
        box.addDevice("1", "DevSwitch", "Lamp", "r1", "status", "0");
        box.addDevice("2", "DevDimmer", "Ceiling", "r1", "status", "0", "level", "0");
        // Device 3 has an empty room, so it is expected in the default group rather than in Living
        // room.
        box.addDevice("3", "DevTemperature", "Outside", "", "value", "12.5");
        box.addDevice("4", "DevScene", "Good night", "r1");

        // As in every test here, the device list is opened before any wizard, and backToList later
        // returns to it.
        openDeviceList();
        Activity wizard = openWizard(IHConn_ISS.class);
        type(wizard, R.id.iss_wiz_localhost, box.baseUrl());
        type(wizard, R.id.iss_wiz_login, "admin");
        type(wizard, R.id.iss_wiz_password, "secret");
        // The first next submits the address and login and starts the connection test; the second,
        // sent only once the box name is shown, ends the wizard.
        next(wizard);
        // The test's result is polled rather than asserted at once, since it appears only after
        // the request to the box has been answered.
        waitFor("the connection test", () -> text(wizard, R.id.iss_conn_message).equals("home1"));
        next(wizard);
        assertTrue(wizard.isFinishing());

        IHConnector conn = backToList("ISS_home1");
        assertEquals("Living room", group(conn, "ISS_home1_G_r1").getName());
        DevSwitch lamp = (DevSwitch) device("ISS_home1_D_1");
        assertEquals("Lamp", lamp.getName());
        // The group is fetched again through main(), so the check proves the lamp holds the group
        // the app registered under that ID.
        assertTrue(lamp.getGroups().contains(main().findGroupFromUniqueID("ISS_home1_G_r1")));
        assertTrue(device("ISS_home1_D_2") instanceof DevDimmer);
        assertTrue(device("ISS_home1_D_3").getGroups().contains(main().getOrCreateDefaultGroup()));
        // Scenes take the S_ marker in their ID, not D_, although they share the numbering with
        // devices.
        DevScene scene = (DevScene) device("ISS_home1_S_4");

        // getValue can be null before a refresh, as the IPX800 checks show, so the expected Double
        // is the receiver of equals and a missing reading counts as "not yet" instead of throwing.
        box.setParam("3", "value", "14.0");
        waitFor("the refreshed temperature", () -> Double.valueOf(14.0).equals(((DevTemperature) device("ISS_home1_D_3")).getValue()));

        // The UI-side setters are checked on the server, so each waitFor covers the whole path
        // from the device object to the HTTP command.
        lamp.setStatusFromUI(true);
        waitFor("the lamp on, on the box", () -> "1".equals(box.param("1", "status")));
        ((DevDimmer) device("ISS_home1_D_2")).setDimValueFromUI(40);
        waitFor("the dimmer at 40, on the box", () -> "40".equals(box.param("2", "level")));
        // The launch count is asserted at once, with no waitFor, so the test relies on the scene
        // having reached the box by the time launchSceneFromUI returns true.
        assertTrue(scene.launchSceneFromUI());
        assertEquals(1, box.sceneLaunches("4"));
    }

    /** The player's row opens its dialog: play, next, mute and volume reach the box, the dialog shows the box's track. */
    @Test
    public void iss_playerDialogCommandsTheBoxsPlayer() throws Exception {
        // This server asks for no login, so only the local address is typed.
        ISSServer box = serve(new ISSServer("home1"));
        box.addRoom("r1", "Living room");
        // The player starts stopped, unmuted at volume 30, so each later check sees a value it did
        // not hold before.
        box.addDevice("5", "DevPlayer", "Radio", "r1", "playing", "0", "mute", "0", "volume", "30");
        // Tracks are added in order; the first one is the one expected in the dialog at start and
        // the second the one expected after next.
        box.addTrack("5", "Blue in Green", "Miles Davis", "Kind of Blue", 337);
        box.addTrack("5", "So What", "Miles Davis", "Kind of Blue", 562);
        openDeviceList();
        Activity wizard = openWizard(IHConn_ISS.class);
        type(wizard, R.id.iss_wiz_localhost, box.baseUrl());
        next(wizard);
        waitFor("the connection test", () -> text(wizard, R.id.iss_conn_message).equals("home1"));
        next(wizard);
        backToList("ISS_home1");

        // The player button sits on the device's row in the list, and getLatestDialog takes the
        // dialog that the click opened.
        row("ISS_home1_D_5").findViewById(R.id.playerButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title is shown as "artist / title".
        waitFor("the box's track", () -> "Miles Davis / Blue in Green".equals(shown(dialog, R.id.media_title)));
        dialog.findViewById(R.id.media_play).performClick();
        waitFor("playing, on the box", () -> "1".equals(box.param("5", "playing")));
        dialog.findViewById(R.id.media_next).performClick();
        // The new title appears only after the refresh that follows the command, not straight from
        // the click.
        waitFor("the next track, shown after the refresh", () -> "Miles Davis / So What".equals(shown(dialog, R.id.media_title)));
        dialog.findViewById(R.id.media_mute).performClick();
        SeekBar volume = dialog.findViewById(R.id.media_volumebar);
        // Setting the progress from code does not call onStopTrackingTouch, so the test calls the
        // listener itself, as the end of a drag would.
        volume.setProgress(70);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        // Mute and volume are awaited in one condition, since both were sent before this wait.
        waitFor("muted at 70, on the box", () -> "1".equals(box.param("5", "mute")) && "70".equals(box.param("5", "volume")));
    }

    // ---------------------------------------------------------------------------------------
    // Fibaro HC2

    @Test
    public void hc2_addedThroughWizard_listsRefreshesAndCommands() throws Exception {
        // The serial HC2-012345 is what the wizard shows and what the IDs use:
        // HC_<serial>_G_<room>, _D_<device>, _S_<scene>.
        HC2Server box = serve(new HC2Server("HC2-012345", "admin", "secret"));
        box.addRoom(1, "Kitchen");
        // By the casts below, the binary switch with turnOn and turnOff becomes a DevSwitch and
        // the multilevel switch with setValue becomes a DevDimmer.
        box.addDevice(10, "Lamp", 1, "com.fibaro.binarySwitch", "com.fibaro.actor",
                new String[]{"turnOn", "turnOff"}, "value", "false");
        box.addDevice(11, "Spots", 1, "com.fibaro.FGD212", "com.fibaro.multilevelSwitch",
                new String[]{"turnOn", "turnOff", "setValue"}, "value", "0");
        // Room 0 is not a room added on the box, and this sensor is expected in the default group.
        box.addDevice(12, "Outside", 0, "com.fibaro.temperatureSensor", "com.fibaro.multilevelSensor",
                new String[0], "value", "12.50", "unit", "C");
        box.addScene(5, "Dinner", 1);

        openDeviceList();
        // hc2Wizard has already filled the first page and pressed next, so the returned wizard is
        // running its connection test.
        Activity wizard = hc2Wizard(box.address(), "secret");
        waitFor("the connection test", () -> text(wizard, R.id.hc2_found_serial).equals("HC2-012345"));
        next(wizard);
        assertTrue(wizard.isFinishing());

        IHConnector conn = backToList("HC_HC2-012345");
        IHGroup kitchen = group(conn, "HC_HC2-012345_G_1");
        assertEquals("Kitchen", kitchen.getName());
        DevSwitch lamp = (DevSwitch) device("HC_HC2-012345_D_10");
        assertEquals("Lamp", lamp.getName());
        assertTrue(lamp.getGroups().contains(kitchen));
        DevDimmer spots = (DevDimmer) device("HC_HC2-012345_D_11");
        DevTemperature outside = (DevTemperature) device("HC_HC2-012345_D_12");
        assertTrue(outside.getGroups().contains(main().getOrCreateDefaultGroup()));
        DevScene dinner = (DevScene) device("HC_HC2-012345_S_5");
        // The first readings are awaited before any change, so the later wait proves a refresh
        // rather than the first load.
        waitFor("the first states", () -> Double.valueOf(12.5).equals(outside.getValue()));

        box.setProperty(12, "value", "14.00");
        waitFor("the refreshed temperature", () -> Double.valueOf(14.0).equals(outside.getValue()));
        // The label names what is awaited: a poll that starts from the box's last change, as
        // recorded by lastAsked on the server.
        waitFor("a poll from the box's last change", () -> box.lastAsked() > 1);

        lamp.setStatusFromUI(true);
        // The HC2 keeps a switch's value as the text "true", while the dimmer's is the level as a
        // number.
        waitFor("the lamp on, on the box", () -> "true".equals(box.property(10, "value")));
        spots.setDimValueFromUI(40);
        waitFor("the spots at 40, on the box", () -> "40".equals(box.property(11, "value")));
        assertTrue(dinner.launchSceneFromUI());
        assertEquals(1, box.sceneRuns(5));
    }

    // ---------------------------------------------------------------------------------------
    // Philips Hue

    @Test
    public void hue_addedThroughWizard_listsRefreshesAndCommands() throws Exception {
        // The bridge ID is used in every ID: lights HU_<id>_D_<light>, one group HU_G_<id>, and
        // all scenes in one multi-switch HU_<id>_DS_0.
        HueBridgeServer bridge = serve(new HueBridgeServer("001788FFFE23BFC2"));
        // The casts below expect the extended color light as a DevRGBLightDim and the dimmable
        // light as a DevDimmer.
        bridge.addLight("1", "Sofa", "Extended color light", false, 254);
        bridge.addLight("2", "Hall", "Dimmable light", true, 127);
        // Scene sc1 turns light 1 on at brightness 100 and light 2 off, which is what the final
        // wait checks on the bridge.
        bridge.addScene("sc1", "Relax on 0", "1", true, 100, "2", false, 1);

        openDeviceList();
        Activity wizard = hueWizard(bridge);
        // Discovery lists each bridge as "<id> (<address>)", and the one found must already be
        // selected.
        assertEquals("001788FFFE23BFC2 (" + bridge.address() + ")",
                ((Spinner) wizard.findViewById(R.id.hue_wiz_bridges)).getSelectedItem());
        next(wizard);
        // Five idle steps of 200 ms give the wizard one second of main-looper time to try to
        // register, so the empty user field is checked after real attempts, not before the first
        // one.
        for (int i = 0; i < 5; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("", text(wizard, R.id.hue_wiz_user)); // the bridge refuses until its button is pressed
        // Only after the link button is pressed is the registration expected to succeed.
        bridge.pressLinkButton();
        waitFor("the user registered", () -> !text(wizard, R.id.hue_wiz_user).isEmpty());
        next(wizard);
        assertTrue(wizard.isFinishing());

        IHConnector conn = backToList("HU_001788FFFE23BFC2");
        group(conn, "HU_G_001788FFFE23BFC2");
        DevRGBLightDim sofa = (DevRGBLightDim) device("HU_001788FFFE23BFC2_D_1");
        assertEquals("Sofa", sofa.getName());
        DevDimmer hall = (DevDimmer) device("HU_001788FFFE23BFC2_D_2");
        DevMultiSwitch scenes = (DevMultiSwitch) device("HU_001788FFFE23BFC2_DS_0");
        // The multi-switch's values are keyed by the bridge's scene ID, and the name expected is
        // "Relax", not the full name set on the bridge.
        assertEquals("Relax", scenes.getAvailableValues().get("sc1").getName());
        // These are the states given at addLight: hall on at brightness 127, which the app shows
        // as dim value 49.
        waitFor("the first states", () -> Boolean.TRUE.equals(hall.getStatus()) && Integer.valueOf(49).equals(hall.getDimValue()));

        bridge.setLightState("2", "on", false);
        waitFor("the hall light off after the refresh", () -> Boolean.FALSE.equals(hall.getStatus()));

        sofa.setStatusFromUI(true);
        waitFor("the sofa light on, on the bridge", () -> Boolean.TRUE.equals(bridge.lightState("1", "on")));
        // Dim value 50 is expected on the bridge as brightness 127 with the light switched on.
        hall.setDimValueFromUI(50);
        waitFor("the hall light dimmed, on the bridge", () -> Integer.valueOf(127).equals(bridge.lightState("2", "bri"))
                && Boolean.TRUE.equals(bridge.lightState("2", "on")));
        // The scene is chosen by handing the multi-switch one of its own available values.
        scenes.setStatusFromUI(scenes.getAvailableValues().get("sc1"));
        waitFor("the scene applied, on the bridge", () -> Boolean.FALSE.equals(bridge.lightState("2", "on"))
                && Integer.valueOf(100).equals(bridge.lightState("1", "bri")));
    }

    // ---------------------------------------------------------------------------------------
    // IPX800 V3

    @Test
    public void ipx800_addedThroughWizard_listsRefreshesAndCommands() throws Exception {
        // This box gives no identifier of its own, so its IDs use the address: X8_<address>_.
        IPX800Server box = serve(new IPX800Server());
        box.requireLogin("admin", "gce");

        openDeviceList();
        Activity wizard = openWizard(IHConn_IPX800.class);
        type(wizard, R.id.ipx800_wiz_ip, box.address());
        type(wizard, R.id.ipx800_wiz_login, "admin");
        type(wizard, R.id.ipx800_wiz_password, "gce");
        next(wizard);
        // closeResultDialog returns the text of the test's result dialog and closes it, so next
        // can go on.
        assertTrue(closeResultDialog().startsWith(wizard.getString(R.string.msg_ipx800connok)));
        next(wizard);
        waitFor("the box name", () -> !text(wizard, R.id.ipx800_found_name).isEmpty());
        next(wizard);
        assertTrue(wizard.isFinishing());

        // p holds the ID prefix that every device ID below starts with.
        String p = "X8_" + box.address() + "_";
        IHConnector conn = backToList("X8_" + box.address());
        IHGroup g = group(conn, p + "G_IPX800");
        DevSwitch led0 = (DevSwitch) device(p + "D_led0");
        assertTrue(led0.getGroups().contains(g));
        assertTrue(device(p + "D_btn0") instanceof DevSwitch);
        DevTemperature an0 = (DevTemperature) device(p + "D_analog0");
        assertNull(main().findDeviceFromUniqueID(p + "D_led8")); // no extension
        // The analog input is read as a temperature, so it is compared within 0.01 rather than
        // with equals.
        waitFor("the first states", () -> an0.getValue() != null && Math.abs(an0.getValue() - 21.06) < 0.01);

        // An output and an analog input are changed together, and one wait checks both after the
        // refresh.
        box.setOutput(1, 1);
        box.setAnalog(0, 250);
        waitFor("the refreshed states", () -> Boolean.TRUE.equals(((DevSwitch) device(p + "D_led1")).getStatus())
                && Math.abs(an0.getValue() - 30.75) < 0.01);

        led0.setStatusFromUI(true);
        waitFor("output 0 on, on the box", () -> box.output(0) == 1);
        ((DevSwitch) device(p + "D_btn2")).sendPulseToBox();
        waitFor("input 2 pressed, on the box", () -> box.inputPresses(2) == 1);
    }

    // ---------------------------------------------------------------------------------------
    // IPX800 V4

    @Test
    public void ipx800v4_addedThroughWizard_listsRefreshesAndCommands() throws Exception {
        // The API key given here must match the one typed in the wizard; IDs use the box's MAC:
        // X4_<MAC>_.
        IPX800v4Server box = serve(new IPX800v4Server("apikey1"));
        box.requireLogin("admin", "gce");

        openDeviceList();
        Activity wizard = openWizard(IHConn_IPX800v4.class);
        type(wizard, R.id.ipx800v4_wiz_ip, box.address());
        type(wizard, R.id.ipx800v4_wiz_login, "admin");
        type(wizard, R.id.ipx800v4_wiz_password, "gce");
        type(wizard, R.id.ipx800v4_wiz_apikey, "apikey1");
        next(wizard);
        // The result dialog's text ends with the MAC the box reported.
        assertTrue(closeResultDialog().endsWith(IPX800v4Server.MAC));
        next(wizard);
        waitFor("the box MAC", () -> text(wizard, R.id.ipx800v4_found_mac).equals(IPX800v4Server.MAC));
        next(wizard);
        assertTrue(wizard.isFinishing());

        String p = "X4_" + IPX800v4Server.MAC + "_";
        IHConnector conn = backToList("X4_" + IPX800v4Server.MAC);
        IHGroup g = group(conn, p + "G_IPX800v4");
        // IDs and server indexes start at 0 while the labels count from 1: D_led0 is relay 1 and
        // box.relay(0), and D_vout1 is virtual output 2 and box.virtualOutput(1).
        DevSwitch relay1 = (DevSwitch) device(p + "D_led0");
        assertEquals("led00", relay1.getName());
        assertTrue(relay1.getGroups().contains(g));
        DevTemperature an0 = (DevTemperature) device(p + "D_analog0");
        assertTrue(device(p + "D_vout0") instanceof DevSwitch);
        waitFor("the first states", () -> an0.getValue() != null && Math.abs(an0.getValue() - 20.50) < 0.01);

        box.setRelay(3, 1);
        // As for the V3, the analog reading is compared within 0.01 once converted.
        box.setAnalog(0, 15000);
        waitFor("the refreshed states", () -> Boolean.TRUE.equals(((DevSwitch) device(p + "D_led3")).getStatus())
                && Math.abs(an0.getValue() - 25.53) < 0.01);

        relay1.setStatusFromUI(true);
        waitFor("relay 1 on, on the box", () -> box.relay(0) == 1);
        ((DevSwitch) device(p + "D_vout1")).setStatusFromUI(true);
        waitFor("virtual output 2 on, on the box", () -> box.virtualOutput(1) == 1);
    }

    // ---------------------------------------------------------------------------------------
    // Light Manager

    @Test
    public void lightManager_addedThroughWizard_listsRefreshesAndCommands() throws Exception {
        // No login and no box identifier: IDs use the address, LM_<address>_, and a group's ID
        // uses the room's name, G_<room>.
        LightManagerServer box = serve(new LightManagerServer());
        box.addActuator("3", "Table lamp", "Living", false);
        // By the cast below, actuator 4 becomes a DevDimmer; actuator 7 has no room and goes to
        // the default group.
        box.addActuator("4", "Wall lights", "Living", true);
        box.addActuator("7", "Garden", null, false);
        // Scene 5 switches actuators 3 and 7 on.
        box.addScene("5", "Evening", "3", "on", "7", "on");

        openDeviceList();
        Activity wizard = openWizard(IHConn_LightManager.class);
        type(wizard, R.id.lightmanager_wiz_ip, box.address());
        next(wizard);
        // Waiting for the progress dialog to close as well as for a name makes sure the test has
        // ended.
        waitFor("the connection test", () -> !text(wizard, R.id.lightmanager_found_name).isEmpty()
                && !isShowing(ProgressDialog.class));
        // The name field also shows the connection-issue message on failure, so a non-empty field
        // alone would not prove the test passed.
        assertNotEquals(wizard.getString(R.string.msg_lightmanagerconnissue), text(wizard, R.id.lightmanager_found_name));
        next(wizard);
        assertTrue(wizard.isFinishing());

        String p = "LM_" + box.address() + "_";
        IHConnector conn = backToList("LM_" + box.address());
        IHGroup living = group(conn, p + "G_Living");
        DevSwitch lamp = (DevSwitch) device(p + "D_3");
        assertEquals("Table lamp", lamp.getName());
        assertTrue(lamp.getGroups().contains(living));
        DevDimmer wall = (DevDimmer) device(p + "D_4");
        assertTrue(device(p + "D_7").getGroups().contains(main().getOrCreateDefaultGroup()));
        DevScene evening = (DevScene) device(p + "S_5");
        // The temperature device D_Temp0 was never added as an actuator; it is expected in the
        // list anyway.
        DevTemperature temp = (DevTemperature) device(p + "D_Temp0");

        box.setTemperature(22.5);
        waitFor("the refreshed temperature", () -> Double.valueOf(22.5).equals(temp.getValue()));

        lamp.setStatusFromUI(true);
        // The server keeps a switch's state as "on" and a dimmer's as a percentage such as "50%".
        waitFor("the lamp on, on the box", () -> box.actuatorState("3").equals("on"));
        wall.setDimValueFromUI(50);
        waitFor("the wall lights at 50%, on the box", () -> box.actuatorState("4").equals("50%"));
        assertTrue(evening.launchSceneFromUI());
        // Actuator 7 is read at once after the launch, with no waitFor.
        assertEquals("on", box.actuatorState("7"));
    }

    // ---------------------------------------------------------------------------------------
    // Eco-Devices and WizzConso (read-only meters: no command)

    @Test
    public void ecoDevices_addedThroughWizard_listsAndRefreshesItsMeters() throws Exception {
        // The same server class serves both wizards; its serial 021234567890 becomes the meter's
        // ID D_021234567890.
        EcoDevicesServer box = serve(new EcoDevicesServer("021234567890"));
        box.requireLogin("admin", "eco");
        String p = addEnergyBox(IHConn_XEcoDevices.class, box, "XE_");

        // p ends with "_", so dropping its last character gives the connector's ID.
        IHConnector conn = backToList(p.substring(0, p.length() - 1));
        // The group's ID holds no address, unlike the devices' IDs.
        IHGroup g = group(conn, "XE_G_XEcoDev");
        checkMeters(box, p, g);
    }

    @Test
    public void wizzConso_addedThroughWizard_listsAndRefreshesItsMeters() throws Exception {
        EcoDevicesServer box = serve(new EcoDevicesServer("021234567890"));
        box.requireLogin("admin", "eco");
        String p = addEnergyBox(IHConn_WizzConso.class, box, "WZC_");

        IHConnector conn = backToList(p.substring(0, p.length() - 1));
        IHGroup g = group(conn, "WZC_G_XWizConso");
        checkMeters(box, p, g);
    }

    /** Both wizards share their pages: address and login, a test, then the counters' kinds. */
    private String addEnergyBox(Class<?> connClass, EcoDevicesServer box, String shortName) throws Exception {
        // Returns the device ID prefix, shortName followed by the address and "_", so callers can
        // build each device ID from it.
        openDeviceList();
        Activity wizard = openWizard(connClass);
        type(wizard, R.id.ecodev_wiz_ip, box.address());
        type(wizard, R.id.ecodev_wiz_login, "admin");
        type(wizard, R.id.ecodev_wiz_password, "eco");
        next(wizard);
        assertTrue(closeResultDialog().startsWith(wizard.getString(R.string.msg_ecodevconnok)));
        next(wizard);
        ((Spinner) wizard.findViewById(R.id.ecodev_wiz_counter1)).setSelection(1); // water
        // The counters' kinds are chosen on this page, and the box name must be shown and the
        // progress dialog closed before next ends the wizard.
        waitFor("the box name", () -> !text(wizard, R.id.ecodev_found_name).isEmpty() && !isShowing(ProgressDialog.class));
        next(wizard);
        assertTrue(wizard.isFinishing());
        return shortName + box.address() + "_";
    }

    private void checkMeters(EcoDevicesServer box, String p, IHGroup g) {
        // checkMeters serves both energy tests, and only the connector prefix and group differ
        // between them.
        DevTeleInfo meter = (DevTeleInfo) device(p + "D_021234567890");
        assertEquals("TeleInfo 1", meter.getName());
        assertTrue(meter.getGroups().contains(g));
        // the connector adds its devices one by one, the counters after the meters
        waitFor("the water counter", () -> main().findDeviceFromUniqueID(p + "D_Counter1") != null);
        DevCounter water = (DevCounter) device(p + "D_Counter1");
        // A counter is named after its kind's string resource, here water, as chosen at index 1 in
        // the wizard.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ecodev_countertype_water), water.getName());
        assertNull(main().findDeviceFromUniqueID(p + "D_Counter2")); // counter 2 not used
        assertNull(main().findDeviceFromUniqueID(p + "D_--")); // meter 2 not wired
        // The first readings are awaited before the server changes anything.
        waitFor("the first readings", () -> "BASE".equals(meter.getOPTARIF()) && Double.valueOf(1150).equals(meter.getCurPower()));

        // The power and the pulse counts are changed together, and every expected field is awaited
        // in one condition, so the wait ends only once all of them are refreshed.
        box.setPower(2300);
        box.countPulses(0, 12, 40);
        waitFor("the refreshed readings", () -> Double.valueOf(2300).equals(meter.getCurPower()) && "010".equals(meter.getIINST())
                && meter.getMeter() == 2300 && Double.valueOf(12).equals(water.getCurrent())
                && Double.valueOf(192).equals(water.getToday()) && "1563".equals(water.getTotal()));
    }

    // ---------------------------------------------------------------------------------------
    // Faults

    /** ISS, HC2 and IPX800 V4 name the system after the box: no answer, no system. */
    @Test
    public void wizardsNamingTheSystemAfterTheBox_addNoSystemWhenItDoesNotAnswer() throws Exception {
        // This server is used only for an address that no longer answers; it is not passed to
        // serve.
        ISSServer gone = new ISSServer("gone");
        String dead = gone.address();
        gone.stop(); // nothing listens there any more
        openDeviceList();

        Activity iss = openWizard(IHConn_ISS.class);
        type(iss, R.id.iss_wiz_localhost, "http://" + dead + "/api");
        next(iss);
        // The failure message appears in the field that shows the box name on success; next still
        // closes the wizard.
        waitFor("the ISS test", () -> text(iss, R.id.iss_conn_message).equals(iss.getString(R.string.msg_issconnissue)));
        next(iss);
        assertTrue(iss.isFinishing());

        Activity hc2 = hc2Wizard(dead, "secret");
        waitFor("the HC2 test", () -> text(hc2, R.id.hc2_found_serial).equals(hc2.getString(R.string.msg_hc2connissue)));
        next(hc2);
        assertTrue(hc2.isFinishing());

        Activity x4 = openWizard(IHConn_IPX800v4.class);
        type(x4, R.id.ipx800v4_wiz_ip, dead);
        next(x4);
        // The V4 failure message is formatted with the text "4.00.25".
        assertEquals(x4.getString(R.string.msg_ipx800v4connissue, "4.00.25"), closeResultDialog());
        next(x4);
        // The third page is left only after its field is filled and the progress dialog is gone,
        // as on success.
        waitFor("the IPX800 V4 test", () -> !text(x4, R.id.ipx800v4_found_mac).isEmpty() && !isShowing(ProgressDialog.class));
        next(x4);
        assertTrue(x4.isFinishing());

        // The list of connectors is the assertion's message, so a failure shows what was added.
        assertEquals(main().getConfConnectorStr(), 1, main().getConfConnectorNumber()); // the Demo system only
    }

    @Test
    public void hc2Wizard_refusesAWrongLoginAndAnOldFirmware() throws Exception {
        // The server accepts only admin and secret, and the first try uses a wrong password.
        HC2Server box = serve(new HC2Server("HC2-012345", "admin", "secret"));
        openDeviceList();
        Activity wizard = hc2Wizard(box.address(), "wrong");
        waitFor("the auth error", () -> text(wizard, R.id.hc2_found_serial).equals(wizard.getString(R.string.msg_hc2authissue)));

        // Back returns to the first page, where the password can be typed again.
        wizard.findViewById(R.id.btn_action_prev).performClick();
        type(wizard, R.id.hc2_wiz_password, "secret");
        // The old firmware is set before the retry, so the second test fails on the version
        // instead of on the login.
        box.setSoftVersion("3.600");
        next(wizard);
        waitFor("the firmware error", () -> text(wizard, R.id.hc2_found_serial).equals(wizard.getString(R.string.msg_hc2verissue)));
        next(wizard);
        assertTrue(wizard.isFinishing());
        // Neither failure adds a connector.
        assertEquals(1, main().getConfConnectorNumber());
    }

    /** Away from the box's LAN address, the ISS system goes on through its remote address. */
    @Test
    public void iss_localAddressDown_fallsBackToTheRemoteAddress() throws Exception {
        // Both servers carry the same name and data, so the system found through either address is
        // ISS_home1.
        ISSServer lan = serve(new ISSServer("home1"));
        ISSServer remote = serve(new ISSServer("home1"));
        for (ISSServer box : new ISSServer[]{lan, remote}) {
            box.addRoom("r1", "Living room");
            box.addDevice("1", "DevSwitch", "Lamp", "r1", "status", "0");
        }
        openDeviceList();
        Activity wizard = openWizard(IHConn_ISS.class);
        type(wizard, R.id.iss_wiz_localhost, lan.baseUrl());
        type(wizard, R.id.iss_wiz_remotehost, remote.baseUrl());
        next(wizard);
        waitFor("the connection test", () -> text(wizard, R.id.iss_conn_message).equals("home1"));
        next(wizard);
        backToList("ISS_home1");
        DevSwitch lamp = (DevSwitch) device("ISS_home1_D_1");

        // With the LAN server stopped, only the remote one changes, so the lamp turning on proves
        // the read went through the remote address.
        lan.stop();
        remote.setParam("1", "status", "1");
        waitFor("the lamp's state through the remote address", () -> Boolean.TRUE.equals(lamp.getStatus()));
        // The command must also take the remote path, since nothing listens on the LAN address any
        // more.
        lamp.setStatusFromUI(false);
        waitFor("the lamp off, through the remote address", () -> "0".equals(remote.param("1", "status")));
    }

    /** A bridge that no longer knows the app's user answers with an error: Reload reports it. */
    @Test
    public void hue_bridgeForgettingTheUser_isReportedOnReload() throws Exception {
        // The link button is pressed before the wizard, so registration can succeed at once.
        HueBridgeServer bridge = serve(new HueBridgeServer("001788FFFE23BFC2"));
        bridge.addLight("1", "Sofa", "Extended color light", false, 254);
        bridge.pressLinkButton();
        // The list's controller is kept so its Reload menu item can be clicked later.
        ActivityController<DetailedHAActivity> list = openDeviceList();
        Activity wizard = hueWizard(bridge);
        next(wizard);
        waitFor("the user registered", () -> !text(wizard, R.id.hue_wiz_user).isEmpty());
        next(wizard);
        IHConnector hue = backToList("HU_001788FFFE23BFC2");

        // Once the users are forgotten, the next reload gets an error from the bridge.
        bridge.forgetUsers();
        shadowOf(list.get()).clickMenuItem(R.id.menu_reload);
        String message = dialogMessage("the error dialog");
        // The message must name the connector and carry the Hue data error text; it is also the
        // assertion's message.
        assertTrue(message, message.contains(hue.getInstanceName()) && message.contains(wizard.getString(R.string.error_hue_data)));
        // After the failed reload, the connector has no devices left.
        assertTrue(main().getDevicesFromConnector(hue).isEmpty());
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    private static String shown(Dialog d, int id) {
        // Reads a TextView inside a dialog, not in an activity.
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The HC2 wizard's first page filled, Next: it tests the box. */
    private static Activity hc2Wizard(String ip, String password) throws Exception {
        // The password is a parameter so the wrong-login test can reuse this page.
        Activity wizard = openWizard(IHConn_HC2.class);
        type(wizard, R.id.hc2_wiz_ip, ip);
        type(wizard, R.id.hc2_wiz_login, "admin");
        type(wizard, R.id.hc2_wiz_password, password);
        next(wizard);
        return wizard;
    }

    /** The Hue wizard, its "press the link button" notice confirmed: the bridge found through the discovery. */
    private static Activity hueWizard(HueBridgeServer bridge) throws Exception {
        // The discovery URL points at the local server, so the wizard finds this bridge, and the
        // wait below expects exactly one.
        setting("hue_nupnp_uri", bridge.discoveryUrl());
        Activity wizard = openWizard(IHConn_HUE.class);
        clickDialog(DialogInterface.BUTTON_NEUTRAL); // "press the link button" notice: OK searches
        // The search ends when the spinner holds one bridge and the progress dialog is gone.
        waitFor("the bridge found", () -> ((Spinner) wizard.findViewById(R.id.hue_wiz_bridges)).getCount() == 1
                && !isShowing(ProgressDialog.class));
        return wizard;
    }
}
