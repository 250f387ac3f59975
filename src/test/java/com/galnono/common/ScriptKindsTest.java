/*
 * Checks under Robolectric which system kinds the Add a system dialog offers, and adds the
 * IHConn_ZiHomeJS connector through its wizard against a local ISSServer. The first test opens the
 * preferences from the device list, clicks the add preference and reads the kinds from the
 * dialog's list. For each script-based kind, its script must be among the app's assets. The second
 * test goes from a refused login to a finished add, then checks the groups and devices, a refresh
 * and a command, using the SystemSteps helpers.
 */
package com.galnono.common;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.galnono.common.common.IHMain;
import com.galnono.common.conf.PrefsActivity;
import com.galnono.common.connectors.A_IHConn_Javascript;
import com.galnono.common.connectors.IHConn_UbiwizzJS;
import com.galnono.common.connectors.IHConn_ZiHomeJS;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTemperature;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ISSServer;

import static com.galnono.common.SystemSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The script kinds of systems (job 4): Add a system offers a script kind only when its script is
 * shipped; ZiHome, a script speaking the ISS box API, is added through its wizard, lists, refreshes
 * and commands its devices on the ISS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptKindsTest {

    @After
    public void stopServers() {
        SystemSteps.stopServers();
    }

    @Test
    public void addSystem_offersNoScriptKindWhoseScriptIsMissing() throws Exception {
        DetailedHAActivity list = openDeviceList().get();
        list.showMysystems();
        // Robolectric records the intent started by showMysystems instead of launching it, so it
        // is replayed into a built PrefsActivity.
        Intent mySystems = shadowOf(list).getNextStartedActivity();
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, mySystems).setup().get();
        Preference add = null;
        // The preference is looked for in every PreferenceFragment; if several hold it, the last
        // one found is used.
        for (Fragment f : prefs.getFragmentManager().getFragments())
            if (f instanceof PreferenceFragment)
                add = ((PreferenceFragment) f).findPreference("prefs_addconnector");
        add.getOnPreferenceClickListener().onPreferenceClick(add);
        // Idling the main looper lets the dialog opened by the click appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView kinds = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();

        // The names of the assets under Resources, checked against each script-based kind's script
        // file.
        List<String> scripts = Arrays.asList(RuntimeEnvironment.getApplication().getAssets().list("Resources"));
        List<Object> offered = new ArrayList<>();
        for (int i = 0; i < kinds.getAdapter().getCount(); i++) {
            Class<?> kind = (Class<?>) kinds.getAdapter().getItem(i);
            offered.add(kind);
            if (A_IHConn_Javascript.class.isAssignableFrom(kind)) {
                // The kind is built with its IHMain constructor only to read its script name; that
                // name plus .js must be one of the asset names.
                String script = ((A_IHConn_Javascript) kind.getConstructor(IHMain.class).newInstance(main())).getJsFileName() + ".js";
                assertTrue(kind.getSimpleName() + " offered without " + script, scripts.contains(script));
            }
        }
        assertTrue(offered.contains(IHConn_ZiHomeJS.class));
        assertFalse(offered.contains(IHConn_UbiwizzJS.class));
    }

    @Test
    public void zihome_addedThroughScriptWizard_listsRefreshesAndCommandsOnTheISSBox() throws Exception {
        ISSServer box = serve(new ISSServer("home1"));
        box.requireLogin("admin", "secret");
        box.addRoom("r1", "Living room");
        box.addDevice("1", "DevSwitch", "Lamp", "r1", "status", "0");
        box.addDevice("2", "DevTemperature", "Outside", "", "value", "12.5");
        openDeviceList();

        Activity wizard = openWizard(IHConn_ZiHomeJS.class);
        List<EditText> fields = pageViews(wizard, EditText.class);
        // The page has four fields: index 0 takes the base URL, 2 and 3 the login and password,
        // and 1 is left as it is.
        assertEquals(4, fields.size());
        fields.get(0).setText(box.baseUrl());
        fields.get(2).setText("admin");
        fields.get(3).setText("wrong");
        next(wizard);
        assertEquals("Could not reach the ZiHome box", closeResultDialog());
        // Back on the first step, its counter and buttons with it
        assertTrue(wizard.getTitle().toString(), wizard.getTitle().toString().endsWith(" 1/3"));
        assertFalse(wizard.findViewById(R.id.btn_action_prev).isEnabled());
        // After the wizard goes back, the fields are fetched again and only the password changes.
        pageViews(wizard, EditText.class).get(3).setText("secret");
        next(wizard);
        waitFor("the connection step", () -> texts(wizard).contains("Connected to home1"));
        next(wizard);
        assertTrue(wizard.isFinishing());

        // The connector id is ZH_ plus the box name.
        String id = "ZH_home1";
        IHConnector conn = backToList(id);
        assertEquals("Living room", group(conn, id + "_G_r1").getName());
        DevSwitch lamp = (DevSwitch) device(id + "_1");
        assertEquals("Lamp", lamp.getName());
        assertTrue(lamp.getGroups().contains(main().findGroupFromUniqueID(id + "_G_r1")));
        DevTemperature outside = (DevTemperature) device(id + "_2");
        // The group id_G_, whose room id is empty like the one the temperature was given, takes
        // the box's name.
        assertEquals("home1", group(conn, id + "_G_").getName());

        // setParam changes only the box, so 14.0 appears on the device only after a refresh.
        box.setParam("2", "value", "14.0");
        waitFor("the refreshed temperature", () -> Double.valueOf(14.0).equals(outside.getValue()));
        lamp.setStatusFromUI(true);
        // Status 1 on the box shows that the command from setStatusFromUI(true) reached it.
        waitFor("the lamp on, on the box", () -> "1".equals(box.param("1", "status")));
    }
}
