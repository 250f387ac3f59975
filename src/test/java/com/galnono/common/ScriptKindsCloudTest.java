/*
 * Adds five script-based cloud connectors through their wizards against local servers from the
 * standin package, under Robolectric. Each test seeds a server and writes the connector's settings
 * with setting, so its API base and OAuth2 endpoints point at that server. It then adds the
 * connector with a token, through OAuth2 after a refused client id, or with a login and password.
 * Groups and devices are looked up by ids that start with the connector id, and the test waits for
 * their first values. It then changes the server and advances the main looper clock so a refresh
 * brings the change. Last it checks that commands reach the server and what
 * IGraphableHandler.getGraphableValues returns.
 */
package com.galnono.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.galnono.common.connectors.IHConn_FlowerPowerJS;
import com.galnono.common.connectors.IHConn_JawboneJS;
import com.galnono.common.connectors.IHConn_QivivoJS;
import com.galnono.common.connectors.IHConn_SmartThingsJS;
import com.galnono.common.connectors.IHConn_XeeJS;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevDoor;
import com.galnono.common.devices.DevGenericSensor;
import com.galnono.common.devices.DevHygrometry;
import com.galnono.common.devices.DevLock;
import com.galnono.common.devices.DevLuminosity;
import com.galnono.common.devices.DevMotion;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevTank;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.DevTrackerDistance;
import com.galnono.common.devices.DevTrackerSteps;
import com.galnono.common.devices.DevTrackerWeight;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;

import standin.FlowerPowerServer;
import standin.JawboneServer;
import standin.QivivoServer;
import standin.SmartThingsServer;
import standin.XeeServer;

import static com.galnono.common.SystemSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Script kinds of cloud services (job 4): each added through its script's wizard against its
 * stand-in, first with a wrong value, then listing its devices, refreshing them, and sending a command
 * or reading a graph.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptKindsCloudTest {

    /**
     * JUnit runs this after each test, failed or not, so no server from one test is left running
     * into the next.
     */
    @After
    public void stopServers() {
        SystemSteps.stopServers();
    }

    @Test
    public void smartThings_addedWithItsToken_listsRefreshesAndCommands() throws Exception {
        SmartThingsServer cloud = serve(new SmartThingsServer("Home", "st-token"));
        cloud.addRoom("r1", "Living room");
        // The door's contactSensor and temperatureMeasurement later become two devices,
        // id_door_contact and id_door_temperature. The lamp's switch, level and power meter all
        // stay on one DevDimmer.
        cloud.addDevice("lamp", "Lamp", "r1", "switch", "switchLevel", "powerMeter");
        cloud.addDevice("door", "Front door", "r1", "contactSensor", "temperatureMeasurement", "battery");
        cloud.addDevice("lock", "Door lock", null, "lock");
        // The scene sets the lamp's switch to off and the lock's lock to lock, each given as
        // device, capability and value.
        cloud.addScene("night", "Good night", "lamp", "switch", "off", "lock", "lock", "lock");
        // The lock starts unlocked and the door at 21.5, which the first status check reads as
        // false and 21.5.
        cloud.set("lock", "lock", "lock", "unlocked");
        cloud.set("door", "temperatureMeasurement", "temperature", 21.5);
        openDeviceList();
        setting("smartthings_api", cloud.url());

        Activity wizard = openWizard(IHConn_SmartThingsJS.class);
        pageViews(wizard, EditText.class).get(0).setText("not-my-token");
        next(wizard);
        // The refusal appears as a dialog whose message is checked, then dismissed with its
        // neutral button so the wizard can be used again.
        assertEquals("The token was refused", dialogMessage("the refusal"));
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        pageViews(wizard, EditText.class).get(0).setText("st-token");
        next(wizard);
        waitFor("the connection step", () -> texts(wizard).contains("Connected to Home"));
        next(wizard);
        assertTrue(wizard.isFinishing());

        // The server's LOCATION constant names both the connector and the location group id_L_,
        // which takes the location's name.
        String id = "ST_" + SmartThingsServer.LOCATION;
        IHConnector conn = backToList(id);
        assertEquals("Living room", group(conn, id + "_R_r1").getName());
        assertEquals("Home", group(conn, id + "_L_" + SmartThingsServer.LOCATION).getName());
        DevDimmer lamp = (DevDimmer) device(id + "_lamp");
        DevDoor door = (DevDoor) device(id + "_door_contact");
        DevTemperature temperature = (DevTemperature) device(id + "_door_temperature");
        DevLock lock = (DevLock) device(id + "_lock");
        DevScene scene = (DevScene) device(id + "_scene_night");
        // The temperature is the door's second device: its name is the device name plus
        // temperature, and its unit is °C.
        waitFor("the first status", () -> Double.valueOf(21.5).equals(temperature.getSensorValue()) && Boolean.FALSE.equals(lock.getStatus()));
        assertEquals("Front door temperature", temperature.getName());
        assertEquals("°C", temperature.getSensorUnit());
        assertFalse(door.isTripped());

        // One dim command reaches the server as two capability values: level 60 and switch on.
        lamp.setDimValueFromUI(60);
        waitFor("the lamp's level on SmartThings", () -> Integer.valueOf(60).equals(cloud.value("lamp", "switchLevel", "level"))
                && "on".equals(cloud.value("lamp", "switch", "switch")));

        // An open contact trips the door, and power 42.0 shows as the lamp's sensor value, read
        // from its powerMeter capability.
        cloud.set("door", "contactSensor", "contact", "open");
        cloud.set("lamp", "powerMeter", "power", 42.0);
        waitFor("the refresh", () -> door.isTripped() && Double.valueOf(42.0).equals(lamp.getSensorValue()));

        // The first wait checks that the server ran the scene. The second checks that the app's
        // devices follow it: the lock reads true and the lamp off.
        scene.launchSceneFromUI();
        waitFor("the scene on SmartThings", () -> "locked".equals(cloud.value("lock", "lock", "lock")));
        waitFor("the scene read back", () -> Boolean.TRUE.equals(lock.getStatus()) && Boolean.FALSE.equals(lamp.getStatus()));
    }

    @Test
    public void jawbone_addedThroughOAuth2AfterARefusal_listsRefreshesAndGraphs() throws Exception {
        // The server accepts only this client id and secret.
        JawboneServer cloud = serve(new JawboneServer("jb-client", "jb-secret"));
        openDeviceList();
        // The API base and both OAuth2 endpoints point at the local server. The client id is wrong
        // at first, while the secret is already right.
        setting("jawbone_api", cloud.url() + "/nudge/api/v.1.1");
        setting("jawbone_authorize_uri", cloud.url() + "/auth/oauth2/auth");
        setting("jawbone_token_uri", cloud.url() + "/auth/oauth2/token");
        setting("jawbone_client_id", "not-the-client");
        setting("jawbone_client_secret", "jb-secret");

        // An unknown client: the authorize page answers with an error
        refusedOAuth2(IHConn_JawboneJS.class);

        // Only the client id changes before the second attempt. addedThroughOAuth2 is given the
        // text the connection step must show.
        setting("jawbone_client_id", "jb-client");
        addedThroughOAuth2(IHConn_JawboneJS.class, "Connected as Ann Lee");

        // The connector id carries the server's USER constant.
        String id = "JB_" + JawboneServer.USER;
        IHConnector conn = backToList(id);
        DevTrackerSteps steps = (DevTrackerSteps) device(id + "_steps");
        DevTrackerWeight weight = (DevTrackerWeight) device(id + "_weight");
        // The weight's goal is part of the wait because it arrives with the other tracker values.
        // Sleep is a generic sensor whose value is the text 7.5, not a number.
        waitFor("the trackers", () -> Double.valueOf(1200).equals(steps.getSensorValue()) && Double.valueOf(68.0).equals(weight.getGoalValue()));
        assertEquals(Double.valueOf(10000), steps.getGoalValue());
        assertEquals(0.96, ((DevTrackerDistance) device(id + "_distance")).getSensorValue(), 0.001);
        assertEquals(71.4, weight.getSensorValue(), 0.001);
        assertEquals("7.5", ((DevGenericSensor) device(id + "_sleep")).getValue());

        // walk adds 2000 steps to the 1200 already read. Moving the looper clock 15 minutes lets
        // the due refresh run, so the steps read 3200.
        cloud.walk(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        waitFor("the refresh", () -> Double.valueOf(3200).equals(steps.getSensorValue()));

        // Graph: the steps of each day of the range, from the moves, oldest first
        long day = 86400000L, now = System.currentTimeMillis();
        // 5000 steps are recorded two days back. With the range starting three days back, the
        // graph has that day and today, oldest first: 5000, then 3200 (1200 + 2000).
        cloud.walked(new Date(now - 2 * day), 5000);
        // The connector itself is cast to IGraphableHandler to ask for the device's values between
        // the two dates.
        List<Map.Entry<Long, Double>> points = ((IGraphableHandler) conn).getGraphableValues(steps, 21, new Date(now - 3 * day), new Date(now));
        assertEquals(2, points.size());
        assertEquals(Double.valueOf(5000), points.get(0).getValue());
        assertEquals(Double.valueOf(3200), points.get(1).getValue());
    }

    @Test
    public void xee_addedThroughOAuth2_listsCarsRefreshesAndGraphsSignals() throws Exception {
        // Car 7 is seeded with its names, plate and coordinates; each record is a signal name, a
        // value and a time.
        XeeServer cloud = serve(new XeeServer("xee-client", "xee-secret"));
        long hour = 3600000L, now = System.currentTimeMillis();
        cloud.addCar(7, "Clio", "Renault", "Clio IV", "AB-123-CD", 48.8584, 2.2945);
        // Both odometer records fall inside the four-hour range graphed later, and the newer one
        // is the value shown.
        cloud.record(7, "Odometer", 41200.0, now - 3 * hour);
        cloud.record(7, "Odometer", 41230.5, now - hour);
        cloud.record(7, "FuelLevel", 62.0, now - hour);
        cloud.record(7, "BatteryVoltage", 12.6, now - hour);
        cloud.record(7, "LockSts", 1, now - hour);
        openDeviceList();
        setting("xee_api", cloud.url());
        setting("xee_authorize_uri", cloud.url() + "/auth/auth");
        setting("xee_token_uri", cloud.url() + "/auth/access_token");
        setting("xee_client_id", "not-the-client");
        setting("xee_client_secret", "xee-secret");

        // An unknown client: the consent is refused
        refusedOAuth2(IHConn_XeeJS.class);

        setting("xee_client_id", "xee-client");
        addedThroughOAuth2(IHConn_XeeJS.class, "Connected as Ann Martin");

        String id = "XEE_" + XeeServer.USER;
        IHConnector conn = backToList(id);
        assertEquals("Clio", group(conn, id + "_C_7").getName());
        DevGenericSensor position = (DevGenericSensor) device(id + "_7_position");
        DevGenericSensor odometer = (DevGenericSensor) device(id + "_7_odometer");
        DevTank fuel = (DevTank) device(id + "_7_fuel");
        DevGenericSensor lock = (DevGenericSensor) device(id + "_7_lock");
        // LockSts 1 reads as locked, and the odometer shows its newest record as text.
        waitFor("the car's status", () -> "locked".equals(lock.getValue()) && "41230.5".equals(odometer.getValue()));
        // The API only reads the lock: its row offers no command
        assertNull(row(lock.getUniqueId()).findViewById(R.id.toggleButton));
        // Latitude and longitude are each written with five decimals, so the seeded four-decimal
        // values gain a trailing zero.
        assertEquals("48.85840, 2.29450", position.getValue());
        assertEquals(Double.valueOf(62.0), fuel.getValue());
        assertEquals("12.6", ((DevGenericSensor) device(id + "_7_battery")).getValue());
        // The odometer is named after the car, followed by odometer.
        assertEquals("Clio odometer", odometer.getName());

        // The car is driven and unlocked: the next refresh shows it
        cloud.drive(7, 12.0, 48.8606, 2.3376);
        // LockSts 0 reads as unlocked. The drive above moves the odometer to 41230.5 + 12.0 =
        // 41242.5 and the position to the new coordinates.
        cloud.record(7, "LockSts", 0);
        // Advancing the main looper 61 seconds lets delayed work due within that time run, so the
        // refresh awaited below can happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor("the refresh", () -> "unlocked".equals(lock.getValue()) && "41242.5".equals(odometer.getValue()));
        assertEquals("48.86060, 2.33760", position.getValue());
        // The server's drive lowers the fuel from 62.0 to 60.56, compared within 0.001.
        assertEquals(60.56, fuel.getValue(), 0.001);

        // Graph: the odometer's records over the range
        List<Map.Entry<Long, Double>> points = ((IGraphableHandler) conn).getGraphableValues(odometer, 23, new Date(now - 4 * hour), new Date());
        // Three points: the two seeded records and the one the drive added. Keys are the record
        // times, so the first is exactly now minus three hours.
        assertEquals(3, points.size());
        assertEquals(Double.valueOf(41200.0), points.get(0).getValue());
        assertEquals(Double.valueOf(41242.5), points.get(2).getValue());
        assertEquals(now - 3 * hour, (long) points.get(0).getKey());
    }

    @Test
    public void qivivo_addedThroughOAuth2_setsATemperatureRefreshesAndGraphs() throws Exception {
        // The server accepts this client id and secret; its THERMOSTAT and MODULE2 constants
        // appear in the device ids.
        QivivoServer cloud = serve(new QivivoServer("qv-client", "qv-secret"));
        openDeviceList();
        setting("qivivo_api", cloud.url() + "/api/v2");
        setting("qivivo_authorize_uri", cloud.url() + "/oauth/authorize");
        setting("qivivo_token_uri", cloud.url() + "/oauth/token");
        setting("qivivo_client_id", "not-the-client");
        setting("qivivo_client_secret", "qv-secret");

        // An unknown client: the consent is refused
        refusedOAuth2(IHConn_QivivoJS.class);

        setting("qivivo_client_id", "qv-client");
        addedThroughOAuth2(IHConn_QivivoJS.class, "Connected");

        // The connector id is QV_ plus THERMOSTAT, and the thermostat's device id repeats the
        // constant after it. Its presence and humidity devices add _presence and _humidity.
        String id = "QV_" + QivivoServer.THERMOSTAT, thId = id + "_" + QivivoServer.THERMOSTAT;
        IHConnector conn = backToList(id);
        DevThermostat th = (DevThermostat) device(thId);
        DevMotion presence = (DevMotion) device(thId + "_presence");
        DevGenericSensor module = (DevGenericSensor) device(id + "_" + QivivoServer.MODULE2);
        waitFor("the values", () -> Double.valueOf(19.5).equals(th.getCurTemp()) && "Eco".equals(module.getValue()));
        assertEquals(Double.valueOf(19.0), th.getSetPoint(0));
        assertEquals("program", th.getMode().getId());
        assertEquals(48.0, ((DevHygrometry) device(thId + "_humidity")).getSensorValue(), 0.001);
        assertTrue(presence.isTripped());
        assertEquals("Wireless module 2", module.getName());

        // The temperature the user sets holds for a while, as a temporary instruction
        th.setSetPointFromUI(0, 21.5);
        // The wait covers both the server's order and the app's mode, so the instruction is seen
        // on both sides.
        waitFor("the instruction on Qivivo", () -> cloud.order() == 21.5 && "temporary".equals(th.getMode().getId()));

        // The module's raw value frost_protection is later shown as the label Frost protection.
        cloud.setTemperature(20.5);
        cloud.setPresence(false);
        cloud.setPilotWire(QivivoServer.MODULE2, "frost_protection");
        // Five minutes on, whenever the pass of the refresh loop under way ends
        waitFor("the refresh", () -> {
            // Since idleFor runs inside the condition, each poll moves the clock five more minutes
            // until every value has arrived.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            return Double.valueOf(20.5).equals(th.getCurTemp()) && !presence.isTripped() && "Frost protection".equals(module.getValue());
        });
        // The temporary 21.5 is still the set point after the refresh.
        assertEquals(Double.valueOf(21.5), th.getSetPoint(0));

        // The programme mode cancels the instruction
        th.setModeFromUI(th.getAvailableModes().get("program"));
        // Switching to program puts the server's order back to 19.0, and the set point follows.
        waitFor("the programme's order", () -> cloud.order() == 19.0 && Double.valueOf(19.0).equals(th.getSetPoint(0)));

        // Graph: the temperatures read since the system loaded (the API keeps no history)
        List<Map.Entry<Long, Double>> points = ((IGraphableHandler) conn).getGraphableValues(th, 1,
                new Date(System.currentTimeMillis() - 3600000), new Date());
        // Only the ends are checked: the first reading, 19.5, and the refreshed 20.5. How many
        // readings lie in between depends on how many polls the refresh wait took.
        assertEquals(19.5, points.get(0).getValue(), 0.001);
        assertEquals(20.5, points.get(points.size() - 1).getValue(), 0.001);
    }

    @Test
    public void flowerPower_addedWithItsPassword_listsPlantsRefreshesAndGraphs() throws Exception {
        // The server accepts this client id and secret and one account with its login and
        // password.
        FlowerPowerServer cloud = serve(new FlowerPowerServer("fp-client", "fp-secret", "ann@example.org", "secret"));
        openDeviceList();
        setting("flowerpower_api", cloud.url());
        setting("flowerpower_client_id", "fp-client");
        setting("flowerpower_client_secret", "fp-secret");

        // addedWithPassword takes the login, the password and the text the connection step must
        // show.
        addedWithPassword(IHConn_FlowerPowerJS.class, "ann@example.org", "secret", "Connected as ann@example.org");

        // Each plant is a group with its four sensors, read from its gauges
        String id = "FP_ann-example-org", ficus = id + "_" + FlowerPowerServer.FICUS;
        // The connector id carries the account login, with its @ and dot turned into dashes.
        IHConnector conn = backToList(id);
        assertEquals("Ficus", group(conn, ficus).getName());
        assertEquals("Basil", group(conn, id + "_" + FlowerPowerServer.BASIL).getName());
        DevTemperature temperature = (DevTemperature) device(ficus + "_temperature");
        DevHygrometry moisture = (DevHygrometry) device(ficus + "_moisture");
        DevGenericSensor fertilizer = (DevGenericSensor) device(ficus + "_fertilizer");
        // The gauges give temperature 23, moisture 28 and light 2.7. Fertilizer is read as the
        // text 1.2, and each sensor is named after its plant, followed by its kind.
        waitFor("the gauges", () -> Double.valueOf(23).equals(temperature.getSensorValue()) && "1.2".equals(fertilizer.getValue()));
        assertEquals("Ficus temperature", temperature.getName());
        assertEquals(Double.valueOf(28), moisture.getSensorValue());
        assertEquals(2.7, ((DevLuminosity) device(ficus + "_light")).getSensorValue(), 0.001);
        assertEquals("mol/m²/d", ((DevLuminosity) device(ficus + "_light")).getSensorUnit());

        // Graph: the samples of the asked range
        long now = System.currentTimeMillis();
        // Over the last 150 minutes the server holds two temperature samples, returned oldest
        // first: 22, then 23.
        List<Map.Entry<Long, Double>> points = ((IGraphableHandler) conn).getGraphableValues(temperature, 1, new Date(now - 150 * 60000L), new Date(now));
        assertEquals(2, points.size());
        assertEquals(Double.valueOf(22), points.get(0).getValue());
        assertEquals(Double.valueOf(23), points.get(1).getValue());
        // The light's samples (600 µmol/m²/s an hour ago) in the row's mol/m²/d
        points = ((IGraphableHandler) conn).getGraphableValues(device(ficus + "_light"), 13, new Date(now - 150 * 60000L), new Date(now));
        // 600 µmol/m²/s over the 86400 seconds of a day is 600 × 86400 / 1e6 = 51.84 mol/m²/d.
        assertEquals(600 * 86400 / 1e6, points.get(1).getValue(), 0.001);

        // A new sample for FICUS is added now, with temperature 25.5 and moisture 35. Fifteen
        // minutes of looper time then let a refresh read it.
        cloud.sample(FlowerPowerServer.FICUS, now, 25.5, 700, 35);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        waitFor("the new sample after the refresh", () -> Double.valueOf(25.5).equals(temperature.getSensorValue())
                && Double.valueOf(35).equals(moisture.getSensorValue()));
    }
}
