/*
 * Drives four script-based connectors through the app's add-system wizard against local servers
 * from the standin package, under Robolectric. Each test seeds its server and opens the device
 * list. It then enters a value the server refuses, then one it accepts, and steps the wizard until
 * the wizard finishes. The created connector, its groups and its devices are then looked up by
 * unique ids that start with the connector id. Finally the test changes state on the server and
 * waits for the devices to follow, then calls a device's FromUI setter and waits until the server
 * records the command.
 */
package com.galnono.common;

import android.app.Activity;
import android.widget.EditText;

import com.galnono.common.connectors.IHConn_LifxJS;
import com.galnono.common.connectors.IHConn_SonosJS;
import com.galnono.common.connectors.IHConn_YeeLightJS;
import com.galnono.common.connectors.IHConn_ZWayJS;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevPlayer;
import com.galnono.common.devices.DevRGBLightDim;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.groups.IHGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.LifxServer;
import standin.SonosServer;
import standin.YeeLightServer;
import standin.ZWayServer;

import static com.galnono.common.SystemSteps.*;
import static org.junit.Assert.*;

/**
 * Script connectors (job 4) for Z-Way, YeeLight, LIFX and Sonos, each added from My systems
 * through its script's wizard (a wrong value first, refused), against its stand-in on 127.0.0.1:
 * it lists its devices, follows a change made on the stand-in, and a command from a row reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptConnectorsLanTest {

    /**
     * Created directly rather than passed to serve, so the method below stops it itself; it is a
     * field so that method can reach it.
     */
    private YeeLightServer bulb;

    @After
    public void stopServers() {
        SystemSteps.stopServers();
        // Only the YeeLight test assigns bulb, and JUnit builds a fresh instance for each test, so
        // in the other tests it is still null here.
        if (bulb != null)
            bulb.stop();
    }

    @Test
    public void zway_refusesAWrongPassword_listsRoomsRefreshesAndCommands() throws Exception {
        // serve hands back the server it was given, so the test keeps a typed handle to seed it
        // and later to read commands back from it.
        ZWayServer box = serve(new ZWayServer());
        box.requireLogin("admin", "secret");
        box.addLocation(1, "Kitchen");
        // The sensor below is given location 0 while the others get 1, which is why it is later
        // expected in group id_G_0 and the lamp in id_G_1.
        box.addDevice("ZWayVDev_zway_2-0-37", "switchBinary", "", "Lamp", 1, "off", null);
        box.addDevice("ZWayVDev_zway_3-0-49-1", "sensorMultilevel", "temperature", "Outside", 0, 12.5, "°C");
        box.addDevice("ZWayVDev_zway_4-0-38", "switchMultilevel", "multilevel", "Ceiling", 1, 80, null);
        box.addDevice("ZWayVDev_zway_5-0-51-rgb", "switchRGBW", "switchColor_rgb", "Sofa", 1, "off", null);
        openDeviceList();

        Activity wizard = openWizard(IHConn_ZWayJS.class);
        // The fields of the current page come back in order: address, login, password. The same
        // objects are edited again after the refusal, since the wizard stays on this page.
        List<EditText> fields = pageViews(wizard, EditText.class);
        fields.get(0).setText(box.address());
        fields.get(1).setText("admin");
        fields.get(2).setText("wrong");
        next(wizard);
        assertEquals("Login refused", closeResultDialog());
        fields.get(2).setText("secret");
        next(wizard);
        // The count of 4 covers every seeded device, including the RGBW one that is later read as
        // a DevSwitch.
        waitFor("the connection step", () -> texts(wizard).contains("Devices found: 4"));
        next(wizard);
        assertTrue(wizard.isFinishing());

        // The connector id is the host with its dots turned into dashes, followed by the port
        // taken after the colon of box.address(). A server on port 8083, for instance, gives an id
        // ending in -8083.
        String id = "ZWY_127-0-0-1-" + box.address().split(":")[1];
        IHConnector conn = backToList(id);
        DevSwitch lamp = (DevSwitch) device(id + "_ZWayVDev_zway_2-0-37");
        assertEquals("Lamp", lamp.getName());
        // Both device ids and group ids start with the connector id; id_G_1 is the group built
        // from location 1, which takes that location's name.
        assertTrue(lamp.getGroups().contains(group(conn, id + "_G_1")));
        assertEquals("Kitchen", group(conn, id + "_G_1").getName());
        DevTemperature outside = (DevTemperature) device(id + "_ZWayVDev_zway_3-0-49-1");
        assertTrue(outside.getGroups().contains(group(conn, id + "_G_0")));
        DevDimmer ceiling = (DevDimmer) device(id + "_ZWayVDev_zway_4-0-38");
        // The first values arrive only after the wizard closes, so the test waits rather than
        // asserts at once. Level 80 shows as the dimmer being on with dim value 80.
        waitFor("the first reading", () -> Double.valueOf(12.5).equals(outside.getValue()) && Boolean.TRUE.equals(ceiling.getStatus()));
        assertEquals(Integer.valueOf(80), ceiling.getDimValue());

        // These changes are made on the server behind the app, so only a refresh can bring them.
        // 14.0 goes to the sensor, 0 turns the dimmer off with dim value 0, and on goes to the
        // colour light.
        box.setLevel("ZWayVDev_zway_3-0-49-1", 14.0);
        box.setLevel("ZWayVDev_zway_4-0-38", 0);
        box.setLevel("ZWayVDev_zway_5-0-51-rgb", "on");
        DevSwitch sofa = (DevSwitch) device(id + "_ZWayVDev_zway_5-0-51-rgb");
        waitFor("the refreshed temperature, dimmer and colour light", () -> Double.valueOf(14.0).equals(outside.getValue())
                && Boolean.FALSE.equals(ceiling.getStatus()) && Integer.valueOf(0).equals(ceiling.getDimValue())
                && Boolean.TRUE.equals(sofa.getStatus()));
        // The FromUI setter goes the command path, and the wait reads the level on the server to
        // prove the command arrived, not just the local state.
        lamp.setStatusFromUI(true);
        waitFor("the lamp on, on the box", () -> "on".equals(box.level("ZWayVDev_zway_2-0-37")));
    }

    @Test
    public void yeeLight_refusesAnAddressWithoutBulb_listsRefreshesAndDimsAnOffBulb() throws Exception {
        bulb = new YeeLightServer("Desk lamp");
        // The bulb starts on, at brightness 100, with colour value 0xFFFFFF.
        bulb.set(true, 100, 0xFFFFFF);
        openDeviceList();

        Activity wizard = openWizard(IHConn_YeeLightJS.class);
        EditText hosts = pageViews(wizard, EditText.class).get(0);
        // Nothing answers at this address, so the wizard shows the refusal; the same field is then
        // given the loopback host.
        hosts.setText("127.0.0.2");
        next(wizard);
        assertEquals("No bulb answered. Is LAN control enabled?", closeResultDialog());
        hosts.setText("127.0.0.1");
        next(wizard);
        waitFor("the search step", () -> texts(wizard).contains("Bulbs found: 1"));
        next(wizard);
        assertTrue(wizard.isFinishing());

        // This id holds only the host, with dashes and no port. The bulb's device id repeats the
        // host after _B_.
        String id = "YL_127-0-0-1";
        backToList(id);
        DevRGBLightDim lamp = (DevRGBLightDim) device(id + "_B_127-0-0-1");
        assertEquals("Desk lamp", lamp.getName());
        waitFor("the first state", () -> Boolean.TRUE.equals(lamp.getStatus()) && Integer.valueOf(100).equals(lamp.getDimValue()));

        bulb.set(false, 100, 0xFF0000);
        // The bulb is set to 0xFF0000 and read back as 0xFFFF0000: the same RGB value with a full
        // alpha byte on top.
        waitFor("the bulb off and red after the refresh", () -> Boolean.FALSE.equals(lamp.getStatus())
                && Integer.valueOf(0xFFFF0000).equals(lamp.getColor()));
        // The bulb takes a brightness only while on: the script switches it on first
        lamp.setDimValueFromUI(40);
        // The wait checks both on() and bright() on the server, since a brightness of 40 alone
        // would not show the switch-on happened.
        waitFor("the bulb on at 40 %", () -> bulb.on() && bulb.bright() == 40);
    }

    @Test
    public void lifx_refusesAWrongToken_listsEachGroupWithAllItsLightsRefreshesAndCommands() throws Exception {
        LifxServer cloud = serve(new LifxServer("c87a3c5e0d1b4f3a"));
        cloud.addLight("d073d5000001", "Sofa", "g1", "Living room", true);
        cloud.addLight("d073d5000002", "Reading lamp", "g1", "Living room", false);
        cloud.addLight("d073d5000003", "Bedside", "g2", "Bedroom", true);
        openDeviceList();
        // Points the script's API base at the local server before the wizard runs.
        setting("lifx_api", cloud.url());

        Activity wizard = openWizard(IHConn_LifxJS.class);
        EditText token = pageViews(wizard, EditText.class).get(0);
        // The server does not know this token, so the wizard shows the refusal.
        token.setText("0000000000000000");
        next(wizard);
        assertEquals("The token was refused", closeResultDialog());
        token.setText("c87a3c5e0d1b4f3a");
        next(wizard);
        waitFor("the connection step", () -> texts(wizard).contains("Lights found: 3"));
        next(wizard);
        assertTrue(wizard.isFinishing());

        // The id carries the first eight characters of the accepted token.
        String id = "LI_lifx-c87a3c5e";
        IHConnector conn = backToList(id);
        // The lights come from the server after the connector loads, so their count is awaited
        // before the groups are checked.
        waitFor("the three lights", () -> main().getDevicesFromConnector(conn).size() == 3);
        IHGroup living = group(conn, id + "_G_g1");
        assertEquals("Living room", living.getName());
        // names keeps the group's order, so this checks both which lights are in g1 and the order
        // they come in.
        assertEquals(Arrays.asList("Sofa", "Reading lamp"), names(living));
        assertEquals(Arrays.asList("Bedside"), names(group(conn, id + "_G_g2")));
        DevRGBLightDim sofa = (DevRGBLightDim) device(id + "_d073d5000001");
        DevDimmer reading = (DevDimmer) device(id + "_d073d5000002");

        // setPower changes only the server, so the reading lamp's status turns true only through a
        // refresh.
        cloud.setPower("d073d5000002", true);
        waitFor("the reading lamp on after the refresh", () -> Boolean.TRUE.equals(reading.getStatus()));
        sofa.setDimValueFromUI(40);
        // Dim value 40 from the row reaches the server as power on with brightness 0.4. The
        // brightness is compared within 0.001 because it is a floating-point value.
        waitFor("the sofa on at 40 %, on LIFX", () -> "on".equals(cloud.power("d073d5000001"))
                && Math.abs(cloud.brightness("d073d5000001") - 0.4) < 0.001);
    }

    @Test
    public void sonos_refusesAnAddressWithoutSpeaker_listsRefreshesAndPauses() throws Exception {
        // The speaker is seeded with a room name and two tracks, each given as title, artist and
        // length. The first track's 337 comes back from getTotalTimeValue.
        SonosServer speaker = serve(new SonosServer("Living Room", "Blue in Green", "Miles Davis", "337", "So What", "Miles Davis", "562"));
        openDeviceList();

        Activity wizard = openWizard(IHConn_SonosJS.class);
        EditText hosts = pageViews(wizard, EditText.class).get(0);
        hosts.setText("127.0.0.2");
        next(wizard);
        assertEquals("No Sonos speaker answered", closeResultDialog());
        hosts.setText("127.0.0.1");
        next(wizard);
        waitFor("the connection step", () -> texts(wizard).contains("Speakers found: 1"));
        next(wizard);
        assertTrue(wizard.isFinishing());

        String id = "SO_127-0-0-1";
        backToList(id);
        DevPlayer player = (DevPlayer) device(id + "_S_127-0-0-1");
        assertEquals("Living Room", player.getName());

        // play() starts playback on the server; the status, title and artist reach the player only
        // through a refresh.
        speaker.play();
        waitFor("the playing track", () -> player.getStatusPlayer() && "Blue in Green".equals(player.getTitle()));
        assertEquals("Miles Davis", player.getArtist());
        assertEquals(Double.valueOf(337), player.getTotalTimeValue());
        // A position above 0 shows the current time keeps being read, not only read once.
        waitFor("the track's position moving", () -> player.getCurrentTimeValue() > 0);
        // The command is sent as the action name, and the wait checks the server's transport
        // state.
        player.sendActionToBox("Pause");
        waitFor("the pause on the speaker", () -> "PAUSED_PLAYBACK".equals(speaker.state()));
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    private static List<String> names(IHGroup g) {
        // Collects the names in the order getDevices returns them, so comparing with a list also
        // checks that order.
        List<String> ret = new ArrayList<>();
        for (com.galnono.common.devices.IHDevice d : g.getDevices(true))
            ret.add(d.getName());
        return ret;
    }
}
