package com.galnono.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.galnono.common.connectors.IHConn_SmartThingsJS;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevDoor;
import com.galnono.common.devices.DevLock;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevTemperature;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SmartThingsServer;

import static com.galnono.common.SystemSteps.*;
import static org.junit.Assert.*;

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
}
