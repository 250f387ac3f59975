package com.galnono.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.galnono.common.connectors.IHConn_QivivoJS;
import com.galnono.common.connectors.IHConn_SmartThingsJS;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevDoor;
import com.galnono.common.devices.DevGenericSensor;
import com.galnono.common.devices.DevHygrometry;
import com.galnono.common.devices.DevLock;
import com.galnono.common.devices.DevMotion;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.DevThermostat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;

import standin.QivivoServer;
import standin.SmartThingsServer;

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
    public void qivivo_addedThroughOAuth2_setsATemperatureRefreshesAndGraphs() throws Exception {
        QivivoServer cloud = serve(new QivivoServer("qv-client", "qv-secret"));
        openDeviceList();
        setting("qivivo_api", cloud.url() + "/api/v2");
        setting("qivivo_authorize_uri", cloud.url() + "/oauth/authorize");
        setting("qivivo_token_uri", cloud.url() + "/oauth/token");
        setting("qivivo_client_id", "not-the-client");
        setting("qivivo_client_secret", "qv-secret");

        // An unknown client: the consent is refused
        Activity refused = openWizard(IHConn_QivivoJS.class);
        button(refused, refused.getString(R.string.authorize)).performClick();
        oauthLogin(refused, false);
        assertEquals(refused.getString(R.string.error_oauth_authorization), ShadowToast.getTextOfLatestToast());
        refused.findViewById(R.id.btn_action_cancel).performClick();

        setting("qivivo_client_id", "qv-client");
        Activity wizard = openWizard(IHConn_QivivoJS.class);
        button(wizard, wizard.getString(R.string.authorize)).performClick();
        oauthLogin(wizard, true);
        waitFor("the connection step", () -> texts(wizard).contains("Connected"));
        next(wizard);
        assertTrue(wizard.isFinishing());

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
        waitFor("the instruction on Qivivo", () -> cloud.order() == 21.5 && "temporary".equals(th.getMode().getId()));

        cloud.setTemperature(20.5);
        cloud.setPresence(false);
        cloud.setPilotWire(QivivoServer.MODULE2, "frost_protection");
        // Five minutes on, whenever the pass of the refresh loop under way ends
        waitFor("the refresh", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            return Double.valueOf(20.5).equals(th.getCurTemp()) && !presence.isTripped() && "Frost protection".equals(module.getValue());
        });
        assertEquals(Double.valueOf(21.5), th.getSetPoint(0));

        // The programme mode cancels the instruction
        th.setModeFromUI(th.getAvailableModes().get("program"));
        waitFor("the programme's order", () -> cloud.order() == 19.0 && Double.valueOf(19.0).equals(th.getSetPoint(0)));

        // Graph: the temperatures read since the system loaded (the API keeps no history)
        List<Map.Entry<Long, Double>> points = ((IGraphableHandler) conn).getGraphableValues(th, 1,
                new Date(System.currentTimeMillis() - 3600000), new Date());
        assertEquals(19.5, points.get(0).getValue(), 0.001);
        assertEquals(20.5, points.get(points.size() - 1).getValue(), 0.001);
    }
}
