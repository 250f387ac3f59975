/*
 * Drives the connector wizards against a VeraServer started for each test, then checks what the
 * app loads from it. startUnit gives the server one room holding a switch, a temperature sensor
 * and a scene, and stopUnit stops it after each test. findUnit and addUnit walk a wizard from the
 * device list: pause the list, log in, wait for the serial in the unit spinner, press Next, then
 * resume the list. checkUnit compares the loaded devices, room and states, changes state on the
 * server and sends commands back. Loaded ids are a connector prefix plus the serial, with _G_ and
 * the room number for rooms.
 */
package com.galnono.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.galnono.common.conf.KlickHWizardActivity;
import com.galnono.common.conf.VeraUI6ConfWizardActivity;
import com.galnono.common.connectors.IHConn_NexusNero;
import com.galnono.common.connectors.IHConn_Vera;
import com.galnono.common.connectors.IHConn_VeraUI6;
import com.galnono.common.connectors.IHConn_klickH;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.groups.IHGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.VeraServer;

import static com.galnono.common.SystemSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Vera units (UI5 and the UI6 family) added through their wizards, loaded, refreshed and commanded. */
@RunWith(RobolectricTestRunner.class)
public class VeraConnectorsTest {
    /**
     * The unit's serial: the wizards must offer it in their spinner, and every connector id in
     * these tests is built from a prefix and it.
     */
    private static final String SERIAL = "35012345";
    private VeraServer vera;

    @Before
    public void startUnit() throws Exception {
        // Unit name, then the account login and password that findUnit types in.
        vera = new VeraServer(SERIAL, "Home Vera", "jdoe", "secret");
        vera.addRoom(1, "Vera lounge");
        // Device 5 is a binary light with Status 0 (off), device 7 a temperature sensor at 19.5;
        // both, and scene 3, are in room 1.
        vera.addDevice(5, "Floor lamp", 1, "urn:schemas-upnp-org:device:BinaryLight:1", "urn:upnp-org:serviceId:SwitchPower1", "Status", "0");
        vera.addDevice(7, "Living temperature", 1, "urn:schemas-micasaverde-com:device:TemperatureSensor:1",
                "urn:upnp-org:serviceId:TemperatureSensor1", "CurrentTemperature", "19.5");
        vera.addScene(3, "Movie night", 1);
    }

    @After
    public void stopUnit() {
        // Null when startUnit failed before the server was created.
        if (vera != null)
            vera.stop();
    }

    @Test
    public void ui5UnitFoundByTheLocatorIsListedRefreshedAndCommanded() throws Exception {
        // The UI5 wizard looks units up at this locator URL; the UI6 family goes through the
        // account server set by the other tests.
        setting("vera_ui5locatorurl", vera.locatorUrl());
        addUnit(IHConn_Vera.class, "the unit found by the locator");
        // VE_ prefixes UI5 unit ids, V6_ UI6 ones.
        checkUnit("VE_" + SERIAL);
    }

    @Test
    public void ui6UnitFoundThroughTheAccountIsListedRefreshedAndCommanded() throws Exception {
        setting("vera_authserver", vera.cloudServer());
        addUnit(IHConn_VeraUI6.class, "the unit of the account");
        checkUnit("V6_" + SERIAL);
    }

    /** A UI6 unit whose LAN address is not known: loaded and commanded through the account's relay server. */
    @Test
    public void ui6UnitWithoutLanAddressGoesThroughTheRelay() throws Exception {
        setting("vera_authserver", vera.cloudServer());
        ActivityController<DetailedHAActivity> list = openDeviceList();
        list.pause();
        VeraUI6ConfWizardActivity wizard = findUnit(list.get(), IHConn_VeraUI6.class, "the unit of the account");
        // An empty LAN address leaves the connector only the account's relay; stopping the box
        // port afterwards ensures no direct connection can serve the checks below.
        type(wizard, R.id.vera_wiz_ip, "");
        next(wizard);
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        vera.stopBoxPort();

        list.resume();
        String id = "V6_" + SERIAL;
        // Devices loading and the command reaching the server show that both directions went
        // through the relay.
        waitFor("the unit's devices", () -> device(id, "Floor lamp") != null);
        DevSwitch lamp = (DevSwitch) device(id, "Floor lamp");
        waitFor("the first status", () -> Boolean.FALSE.equals(lamp.getStatus()));
        lamp.setStatusFromUI(true);
        waitFor("the lamp switched on on the unit", () -> "1".equals(vera.getState(5, "Status")));
    }

    /**
     * The subclasses of UI6 differ in the check of the unit's data: the klickH wizard refuses a
     * unit that does not run klickH (nothing added, its settings wiped) and adds one that does.
     */
    @Test
    public void klickHWizardAddsOnlyAKlickHUnit() throws Exception {
        setting("vera_authserver", vera.cloudServer());
        ActivityController<DetailedHAActivity> list = openDeviceList();
        list.pause();

        // First run: the unit has no klickH device yet, so the wizard shows the error dialog
        // instead of adding it.
        KlickHWizardActivity wizard = runKlickHWizard(list.get());
        assertEquals(wizard.getString(R.string.error_klickh_data), dialogMessage("the refusal"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wizard).getResultCode());
        // No KH_ entry in pref_connectors and no vera_ip in the unit's own preference file:
        // nothing of the refused unit remains.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(wizard).getString("pref_connectors", "").contains("KH_"));
        assertFalse(wizard.getSharedPreferences("KH_" + SERIAL, 0).contains("vera_ip"));

        // A device of the klickH type (no service or variable, room 0) is what makes the same unit
        // acceptable on the second run.
        vera.addDevice(9, "klickH", 0, "urn:schemas-klickh-com:device:KlickHVDevice:1", null, null, null);
        KlickHWizardActivity again = runKlickHWizard(list.get());
        // Acceptance may take a moment, so isFinishing is polled rather than asserted at once.
        waitFor("the klickH unit accepted", again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(again).getString("pref_connectors", "").contains("KH_" + SERIAL));
    }

    /** A unit that runs Nexus Nero's skin is added through the Nexus Nero wizard, and its devices listed. */
    @Test
    public void nexusNeroWizardAddsANexusNeroUnit() throws Exception {
        setting("vera_authserver", vera.cloudServer());
        // The server reports this skin for the unit, which the Nexus Nero wizard is checked to
        // accept.
        vera.setSkin("environexus");
        ActivityController<DetailedHAActivity> list = openDeviceList();
        list.pause();
        Activity wizard = findUnit(list.get(), IHConn_NexusNero.class, "the unit of the account");
        next(wizard);
        waitFor("the Nexus Nero unit accepted", wizard::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());

        list.resume();
        waitFor("the unit's devices", () -> device("NN_" + SERIAL, "Floor lamp") != null);
        // NN_ ids follow the same scheme: serial, then _G_ and the room number.
        assertEquals("Vera lounge", main().findGroupFromUniqueID("NN_" + SERIAL + "_G_1").getName());
    }

    /** An alarm partition asks for its PIN: a wrong one leaves it disarmed, the right one arms it; its row shows the unit's mode. */
    @Test
    public void alarmPartitionArmsOnlyWithItsPin() throws Exception {
        // Device 12 is an alarm partition in room 1, starting Disarmed; the server arms it only
        // with PIN 4321.
        vera.addDevice(12, "Alarm", 1, "urn:schemas-micasaverde-com:device:AlarmPartition:2",
                "urn:micasaverde-com:serviceId:AlarmPartition2", "DetailedArmMode", "Disarmed");
        vera.setPin(12, "4321");
        setting("vera_ui5locatorurl", vera.locatorUrl());
        addUnit(IHConn_Vera.class, "the unit found by the locator");
        waitFor("the alarm", () -> device("VE_" + SERIAL, "Alarm") != null);
        String id = device("VE_" + SERIAL, "Alarm").getUniqueId();
        Activity list = main().getCurrentIHDevActivity();
        // The row's button shows the current mode: alarm_disarm text while disarmed, alarm_arm
        // once armed.
        waitFor("the alarm's mode", () -> rowButton(id).equals(list.getString(R.string.alarm_disarm)));

        // A wrong PIN: the server counts one failed code, and the mode stays Disarmed even after
        // the list refreshes.
        arm(id, "1111");
        waitFor("the wrong PIN refused", () -> vera.failedCodes(12) == 1);
        waitFor("the unit's mode after the refresh", () -> rowButton(id).equals(list.getString(R.string.alarm_disarm)));
        assertEquals("Disarmed", vera.getState(12, "DetailedArmMode"));

        arm(id, "4321");
        waitFor("the armed partition", () -> "Armed".equals(vera.getState(12, "DetailedArmMode")));
        waitFor("the unit's mode after the refresh", () -> rowButton(id).equals(list.getString(R.string.alarm_arm)));
    }

    /** The alarm's row: its button, Armed, then the PIN typed in the PIN dialog and OK. */
    private static void arm(String id, String pin) {
        // The mode dialog has Armed at index 0; the main looper is idled after each click so the
        // next dialog exists before it is read.
        row(id).findViewById(R.id.msw_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView modes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        modes.performItemClick(modes.getAdapter().getView(0, null, modes), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog pinDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first EditText in the PIN dialog's view tree takes the PIN.
        views(pinDialog.getWindow().getDecorView(), EditText.class).get(0).setText(pin);
        pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rowButton(String id) {
        return ((Button) row(id).findViewById(R.id.msw_button)).getText().toString();
    }

    /**
     * Returns right after Next, so the caller decides whether to expect the refusal dialog or the
     * wizard finishing.
     */
    private KlickHWizardActivity runKlickHWizard(Activity from) throws Exception {
        KlickHWizardActivity wizard = findUnit(from, IHConn_klickH.class, "the unit of the account");
        next(wizard);
        return wizard;
    }

    /** The kind's wizard, the account's login typed, Next: waits until it offers the unit. */
    private <A extends Activity> A findUnit(Activity from, Class<? extends IHConnector> kind, String what) throws Exception {
        A wizard = startWizard(from, kind);
        type(wizard, R.id.vera_wiz_login, "jdoe");
        type(wizard, R.id.vera_wiz_password, "secret");
        // The first Next logs in; the serial spinner is filled from what the server returns, so it
        // is polled until the serial is selected.
        next(wizard);
        Spinner units = wizard.findViewById(R.id.vera_wiz_serial);
        waitFor(what, () -> SERIAL.equals(units.getSelectedItem()));
        return wizard;
    }

    /** From the device list: the unit found through the kind's wizard (which fills in its LAN address), added; back on the list. */
    private void addUnit(Class<? extends IHConnector> kind, String what) throws Exception {
        ActivityController<DetailedHAActivity> list = openDeviceList();
        list.pause();
        Activity wizard = findUnit(list.get(), kind, what);
        // The wizard fills in the address the server reported for the unit, here the local
        // 127.0.0.1.
        assertEquals("127.0.0.1", text(wizard, R.id.vera_wiz_ip));
        // The second Next adds the unit and finishes the wizard with RESULT_OK.
        next(wizard);
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        list.resume();
    }

    /** The unit's room and devices in IHMain; a change on the unit shows after a refresh; commands reach it. */
    private void checkUnit(String id) throws Exception {
        // Each expected state is polled with waitFor rather than asserted once, as the list loads
        // the unit in its own time.
        waitFor("the unit's devices", () -> device(id, "Floor lamp") != null);
        IHGroup room = main().findGroupFromUniqueID(id + "_G_1");
        assertEquals("Vera lounge", room.getName());
        DevSwitch lamp = (DevSwitch) device(id, "Floor lamp");
        DevTemperature temp = (DevTemperature) device(id, "Living temperature");
        DevScene scene = (DevScene) device(id, "Movie night");
        assertTrue(lamp.getGroups().contains(room) && temp.getGroups().contains(room) && scene.getGroups().contains(room));
        // First status: lamp off (Status 0) and 19.5 degrees, as seeded in startUnit.
        waitFor("the first status", () -> Boolean.FALSE.equals(lamp.getStatus()) && Double.valueOf(19.5).equals(temp.getValue()));

        // A change made only on the server must reach the devices through the connector's refresh.
        vera.setState(5, "Status", "1");
        vera.setState(7, "CurrentTemperature", "21.5");
        waitFor("the unit's changes", () -> Boolean.TRUE.equals(lamp.getStatus()) && Double.valueOf(21.5).equals(temp.getValue()));

        // Commands go the other way: switching off from the UI must set Status back to 0 on the
        // server.
        lamp.setStatusFromUI(false);
        waitFor("the lamp switched off on the unit", () -> "0".equals(vera.getState(5, "Status")));
        assertTrue(scene.launchSceneFromUI());
        // launchSceneFromUI reports true, and the first scene run on the server is scene 3.
        assertEquals(3, (int) vera.scenesRun().get(0));
    }
}
