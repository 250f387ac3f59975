package com.galnono.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.galnono.common.connectors.IHConn_SmartThingsJS;
import com.galnono.common.connectors.IHConn_XeeJS;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevDoor;
import com.galnono.common.devices.DevGenericSensor;
import com.galnono.common.devices.DevLock;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevTank;
import com.galnono.common.devices.DevTemperature;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;

import standin.SmartThingsServer;
import standin.XeeServer;

import static com.galnono.common.SystemSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Script kinds of cloud services (job 4): each added through its script's wizard against its
 * stand-in, first with a wrong value, then listing its devices, refreshing them and sending a command.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptKindsCloudTest {

    @After
    public void stopServers() {
        SystemSteps.stopServers();
    }

    @Test
    public void smartThings_addedWithItsToken_listsRefreshesAndCommands() throws Exception {
        SmartThingsServer cloud = serve(new SmartThingsServer("Home", "st-token"));
        cloud.addRoom("r1", "Living room");
        cloud.addDevice("lamp", "Lamp", "r1", "switch", "switchLevel", "powerMeter");
        cloud.addDevice("door", "Front door", "r1", "contactSensor", "temperatureMeasurement", "battery");
        cloud.addDevice("lock", "Door lock", null, "lock");
        cloud.addScene("night", "Good night", "lamp", "switch", "off", "lock", "lock", "lock");
        cloud.set("lock", "lock", "lock", "unlocked");
        cloud.set("door", "temperatureMeasurement", "temperature", 21.5);
        openDeviceList();
        setting("smartthings_api", cloud.url());

        Activity wizard = openWizard(IHConn_SmartThingsJS.class);
        pageViews(wizard, EditText.class).get(0).setText("not-my-token");
        next(wizard);
        assertEquals("The token was refused", dialogMessage("the refusal"));
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        pageViews(wizard, EditText.class).get(0).setText("st-token");
        next(wizard);
        waitFor("the connection step", () -> texts(wizard).contains("Connected to Home"));
        next(wizard);
        assertTrue(wizard.isFinishing());

        String id = "ST_" + SmartThingsServer.LOCATION;
        IHConnector conn = backToList(id);
        assertEquals("Living room", group(conn, id + "_R_r1").getName());
        assertEquals("Home", group(conn, id + "_L_" + SmartThingsServer.LOCATION).getName());
        DevDimmer lamp = (DevDimmer) device(id + "_lamp");
        DevDoor door = (DevDoor) device(id + "_door_contact");
        DevTemperature temperature = (DevTemperature) device(id + "_door_temperature");
        DevLock lock = (DevLock) device(id + "_lock");
        DevScene scene = (DevScene) device(id + "_scene_night");
        waitFor("the first status", () -> Double.valueOf(21.5).equals(temperature.getSensorValue()) && Boolean.FALSE.equals(lock.getStatus()));
        assertEquals("Front door temperature", temperature.getName());
        assertEquals("°C", temperature.getSensorUnit());
        assertFalse(door.isTripped());

        lamp.setDimValueFromUI(60);
        waitFor("the lamp's level on SmartThings", () -> Integer.valueOf(60).equals(cloud.value("lamp", "switchLevel", "level"))
                && "on".equals(cloud.value("lamp", "switch", "switch")));

        cloud.set("door", "contactSensor", "contact", "open");
        cloud.set("lamp", "powerMeter", "power", 42.0);
        waitFor("the refresh", () -> door.isTripped() && Double.valueOf(42.0).equals(lamp.getSensorValue()));

        scene.launchSceneFromUI();
        waitFor("the scene on SmartThings", () -> "locked".equals(cloud.value("lock", "lock", "lock")));
        waitFor("the scene read back", () -> Boolean.TRUE.equals(lock.getStatus()) && Boolean.FALSE.equals(lamp.getStatus()));
    }

    @Test
    public void xee_addedThroughOAuth2_listsCarsRefreshesAndGraphsSignals() throws Exception {
        XeeServer cloud = serve(new XeeServer("xee-client", "xee-secret"));
        long hour = 3600000L, now = System.currentTimeMillis();
        cloud.addCar(7, "Clio", "Renault", "Clio IV", "AB-123-CD", 48.8584, 2.2945);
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
        Activity refused = openWizard(IHConn_XeeJS.class);
        button(refused, refused.getString(R.string.authorize)).performClick();
        oauthLogin(refused, false);
        assertEquals(refused.getString(R.string.error_oauth_authorization), ShadowToast.getTextOfLatestToast());
        refused.findViewById(R.id.btn_action_cancel).performClick();

        setting("xee_client_id", "xee-client");
        Activity wizard = openWizard(IHConn_XeeJS.class);
        button(wizard, wizard.getString(R.string.authorize)).performClick();
        oauthLogin(wizard, true);
        waitFor("the connection step", () -> texts(wizard).contains("Connected as Ann Martin"));
        next(wizard);
        assertTrue(wizard.isFinishing());

        String id = "XEE_" + XeeServer.USER;
        IHConnector conn = backToList(id);
        assertEquals("Clio", group(conn, id + "_C_7").getName());
        DevGenericSensor position = (DevGenericSensor) device(id + "_7_position");
        DevGenericSensor odometer = (DevGenericSensor) device(id + "_7_odometer");
        DevTank fuel = (DevTank) device(id + "_7_fuel");
        DevLock lock = (DevLock) device(id + "_7_lock");
        waitFor("the car's status", () -> Boolean.TRUE.equals(lock.getStatus()) && "41230.5".equals(odometer.getValue()));
        assertEquals("48.85840, 2.29450", position.getValue());
        assertEquals(Double.valueOf(62.0), fuel.getValue());
        assertEquals("12.6", ((DevGenericSensor) device(id + "_7_battery")).getValue());
        assertEquals("Clio odometer", odometer.getName());

        // The car is driven and unlocked: the next refresh shows it
        cloud.drive(7, 12.0, 48.8606, 2.3376);
        cloud.record(7, "LockSts", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor("the refresh", () -> Boolean.FALSE.equals(lock.getStatus()) && "41242.5".equals(odometer.getValue()));
        assertEquals("48.86060, 2.33760", position.getValue());
        assertEquals(60.56, fuel.getValue(), 0.001);

        // Graph: the odometer's records over the range
        List<Map.Entry<Long, Double>> points = ((IGraphableHandler) conn).getGraphableValues(odometer, 23, new Date(now - 4 * hour), new Date());
        assertEquals(3, points.size());
        assertEquals(Double.valueOf(41200.0), points.get(0).getValue());
        assertEquals(Double.valueOf(41242.5), points.get(2).getValue());
        assertEquals(now - 3 * hour, (long) points.get(0).getKey());
    }
}
