/*
 * Four Robolectric tests, one per script-run cloud connector, drive the app from the device list
 * through that connector's setup wizard against a server object created in the test and passed to
 * serve. Each test writes the settings that point the script's endpoints and credentials at that
 * server before opening the wizard, then returns to the list and looks devices up by ids built
 * from the connector's id. Commands are sent by clicking list rows and confirmed by polling the
 * server's state. Changes made on the server are expected after advancing the main looper's clock
 * and polling device values with waitFor. The two OAuth1 tests share oauth1Login, which completes
 * the login activity's page flow without a browser.
 */
package com.galnono.common;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.galnono.common.connectors.IHConn_NestJS;
import com.galnono.common.connectors.IHConn_TellStickJS;
import com.galnono.common.connectors.IHConn_WinkJS;
import com.galnono.common.connectors.IHConn_WithingsJS;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.devices.DevCO2Alert;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevDoor;
import com.galnono.common.devices.DevGenericSensor;
import com.galnono.common.devices.DevLock;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevSmoke;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTempHygro;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.DevTrackerWeight;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;

import standin.NestServer;
import standin.TellStickServer;
import standin.WinkServer;
import standin.WithingsServer;

import static com.galnono.common.SystemSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Systems (job 4) run by scripts for cloud services: TellStick (Telldus Live) and Withings, which
 * authorize the app with OAuth1, Nest with OAuth2 and Wink with the account's password. Each is
 * added from My systems through its script's wizard, first with one wrong value, against its
 * stand-in on 127.0.0.1 (the app parameters point the script there); then its devices load, a
 * command from a row of the device list reaches the stand-in, and a change on the stand-in shows
 * after the next refresh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp") // tall enough for the list to lay out every row
public class ScriptConnectorsCloudTest {

    @After
    public void stopServers() {
        // JUnit runs this after every test, failed ones included, so no server from one test is
        // still running when the next begins.
        SystemSteps.stopServers();
    }

    @Test
    public void tellStick_addedThroughOAuth1_listsCommandsAndRefreshes() throws Exception {
        // The key pair and account address given to the server come back in the settings and
        // assertions below: the address shows in the connection text and in the connector id.
        TellStickServer cloud = serve(new TellStickServer("ts-public", "ts-private", "ann@example.org"));
        openDeviceList();
        setting("telldus_api", cloud.url());
        setting("telldus_public_key", "ts-public");
        // A private key that differs from the server's makes the first attempt fail; the right key
        // is set only after that wizard is cancelled.
        setting("telldus_private_key", "not-the-key");

        // Signed with a wrong private key, the request for a token is refused
        Activity refused = openWizard(IHConn_TellStickJS.class);
        button(refused, refused.getString(R.string.authorize)).performClick();
        oauth1Login(refused, false);
        assertEquals(refused.getString(R.string.error_oauth_authorization), ShadowToast.getTextOfLatestToast());
        // Cancelling closes the refused wizard, so the second attempt starts from a new wizard
        // opened after the key is corrected.
        refused.findViewById(R.id.btn_action_cancel).performClick();

        setting("telldus_private_key", "ts-private");
        Activity wizard = openWizard(IHConn_TellStickJS.class);
        button(wizard, wizard.getString(R.string.authorize)).performClick();
        oauth1Login(wizard, true);
        // The connection step appears only once authorization completes, so it is polled; its text
        // carries the address the server was created with.
        waitFor("the connection step", () -> texts(wizard).contains("Connected as ann@example.org"));
        next(wizard);
        assertTrue(wizard.isFinishing());

        String id = "TS_ann-example-org";
        backToList(id);
        // Ids append _D_ and the device number for devices, or _S_ and the sensor number for
        // sensors; each cast fails the test if the device was built with another type.
        DevSwitch garden = (DevSwitch) device(id + "_D_101");
        DevDimmer living = (DevDimmer) device(id + "_D_102");
        assertEquals("All lamps", device(id + "_D_103").getName());
        assertTrue(device(id + "_D_103") instanceof DevScene);
        DevTempHygro outdoor = (DevTempHygro) device(id + "_S_201");
        DevTemperature freezer = (DevTemperature) device(id + "_S_202");
        // Values load asynchronously, so the test polls; comparing through
        // Double.valueOf(...).equals keeps a still-null reading from throwing, as unboxing it
        // would.
        waitFor("the values", () -> Double.valueOf(71.0).equals(outdoor.getHygroValue()) && Double.valueOf(-18.0).equals(freezer.getValue()));
        assertEquals(8.5, outdoor.getTempValue(), 0.001);
        assertFalse(garden.getStatus());

        // The lamp row was just seen off, so clicking its toggle must leave device 101 in state ON
        // on the server.
        row(id + "_D_101").findViewById(R.id.toggleButton).performClick();
        waitFor("the lamp on in the cloud", () -> cloud.state("101") == TellStickServer.ON);

        cloud.turn("102", true);
        cloud.reading("201", "temp", 9.5);
        // Advances the main looper's clock by 31 seconds, running each task posted with a delay
        // inside that span; the wait that follows relies on a refresh falling within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // Turned on in the cloud, dimmer 102 must read 100 as its level, and temperature 9.5 must
        // replace 8.5 on sensor 201.
        waitFor("the refreshed values", () -> Integer.valueOf(100).equals(living.getDimValue()) && Double.valueOf(9.5).equals(outdoor.getTempValue()));
        assertTrue(living.getStatus());
        cloud.turn("102", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // Turned off again, the dimmer must report both status false and level 0 after the next
        // refresh.
        waitFor("the dimmer off", () -> Boolean.FALSE.equals(living.getStatus()) && Integer.valueOf(0).equals(living.getDimValue()));
    }

    @Test
    public void withings_addedThroughOAuth1_listsGraphsAndRefreshes() throws Exception {
        WithingsServer cloud = serve(new WithingsServer("wt-key", "wt-secret", "4242"));
        // Times are Unix seconds, so a day is 86400; the weighings fall 20, 10 and 1 days back,
        // and the oldest, 74.0, is expected as the start weight.
        long day = 86400, now = System.currentTimeMillis() / 1000;
        cloud.weigh(now - 20 * day, 74.0, 24.5, 66);
        cloud.weigh(now - 10 * day, 72.5, 23.5, 64);
        cloud.weigh(now - day, 71.4, 22.5, 61);
        openDeviceList();
        setting("withings_oauth", cloud.oauthUrl());
        setting("withings_api", cloud.url());
        setting("withings_consumer_key", "wt-key");
        setting("withings_consumer_secret", "wt-secret");

        Activity wizard = openWizard(IHConn_WithingsJS.class);
        button(wizard, wizard.getString(R.string.authorize)).performClick();
        oauth1Login(wizard, true);
        waitFor("the connection step", () -> texts(wizard).contains("Connected"));
        next(wizard);
        assertTrue(wizard.isFinishing());

        String id = "WT_4242";
        IHConnector conn = backToList(id);
        DevTrackerWeight weight = (DevTrackerWeight) device(id + "_weight");
        DevGenericSensor pulse = (DevGenericSensor) device(id + "_pulse");
        // The newest weighing, a day old, supplies the current weight 71.4 and pulse 61.
        waitFor("the last measures", () -> Double.valueOf(71.4).equals(weight.getSensorValue()) && "61".equals(pulse.getValue()));
        assertEquals(74.0, weight.getStartWeight(), 0.001);
        assertEquals("22.5", ((DevGenericSensor) device(id + "_fat")).getValue());

        // The weight graph reads the measures of the period from the cloud, oldest first
        List<Map.Entry<Long, Double>> points = ((IGraphableHandler) conn).getGraphableValues(weight, 24,
                new Date((now - 15 * day) * 1000), new Date(now * 1000));
        // Dates take milliseconds, hence the seconds times 1000; a window from 15 days back to now
        // drops the 20-day weighing, leaving 72.5 from 10 days back and 71.4 keyed (now - 86400) *
        // 1000.
        assertEquals(2, points.size());
        assertEquals(72.5, points.get(0).getValue(), 0.001);
        assertEquals((now - day) * 1000, (long) points.get(1).getKey());

        cloud.weigh(now, 70.9, 22.0, 58);
        // Eleven minutes of looper time pass before the weighing taken at now must replace the
        // current values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        waitFor("the new weighing", () -> Double.valueOf(70.9).equals(weight.getSensorValue()) && "58".equals(pulse.getValue()));
    }

    @Test
    public void nest_addedThroughOAuth2_listsCommandsAndFollowsTheApi() throws Exception {
        NestServer cloud = serve(new NestServer("ns-client", "ns-secret"));
        openDeviceList();
        setting("nest_api", cloud.url());
        setting("nest_authorize_uri", cloud.url() + "/login/oauth2");
        setting("nest_token_uri", cloud.url() + "/oauth2/access_token");
        setting("nest_client_id", "not-the-client");
        setting("nest_client_secret", "ns-secret");

        // An unknown client: the authorize page answers with an error
        refusedOAuth2(IHConn_NestJS.class);

        // Corrected only after the refused attempt, so the wizard that follows authorizes with the
        // client the server knows.
        setting("nest_client_id", "ns-client");
        addedThroughOAuth2(IHConn_NestJS.class, "Connected");

        // Structure, thermostat and alarm ids come from the server class's constants, so the
        // expected ids follow whatever it serves.
        String id = "NS_" + NestServer.STRUCTURE;
        backToList(id);
        DevThermostat th = (DevThermostat) device(id + "_" + NestServer.THERMOSTAT);
        // One alarm yields two devices, told apart by the _smoke and _co suffixes.
        DevSmoke smoke = (DevSmoke) device(id + "_" + NestServer.ALARM + "_smoke");
        assertTrue(device(id + "_" + NestServer.ALARM + "_co") instanceof DevCO2Alert);
        assertEquals("Home", main().findGroupFromUniqueID(id + "_G_" + NestServer.STRUCTURE).getName());
        // The wait covers the mode as well as the temperature because the assertions below
        // dereference getMode.
        waitFor("the thermostat", () -> Double.valueOf(20.5).equals(th.getCurTemp()) && th.getMode() != null);
        // Set point index 0 reads 21.0 while the ambient is 20.5.
        assertEquals(Double.valueOf(21.0), th.getSetPoint(0));
        assertEquals("heat", th.getMode().getId());
        assertFalse(smoke.isTripped());

        // The mode picked from the row's mode button
        row(th.getUniqueId()).findViewById(R.id.mode_button).performClick();
        // The mode button is expected to open a support-library AlertDialog whose list view holds
        // the modes.
        ListView modes = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int cool = -1;
        // The loop keeps the index of the last entry whose string form is Cool.
        for (int i = 0; i < modes.getCount(); i++)
            if ("Cool".equals(String.valueOf(modes.getItemAtPosition(i))))
                cool = i;
        // performItemClick needs a view for the position, so one is taken from the adapter; the
        // choice must reach the server as hvac mode cool.
        modes.performItemClick(modes.getAdapter().getView(cool, null, modes), cool, cool);
        waitFor("the cool mode in the cloud", () -> cloud.hvacMode().equals("cool"));

        // The client reads the data tree again and hands the change to the script
        cloud.setSmoke("emergency");
        cloud.setAmbient(22.0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitFor("the alarm and temperature", () -> smoke.isTripped() && Double.valueOf(22.0).equals(th.getCurTemp()));
        // The mode chosen from the row must survive the refresh that brings the alarm.
        assertEquals("cool", th.getMode().getId());
    }

    @Test
    public void wink_addedWithItsPassword_listsCommandsAndRefreshes() throws Exception {
        // Besides the client id and secret, the server holds the account address and password the
        // wizard is given below.
        WinkServer cloud = serve(new WinkServer("wk-client", "wk-secret", "ann@example.org", "secret"));
        openDeviceList();
        setting("wink_api", cloud.url());
        setting("wink_client_id", "wk-client");
        setting("wink_client_secret", "wk-secret");

        addedWithPassword(IHConn_WinkJS.class, "ann@example.org", "secret", "Connected");

        String id = "WK_ann-example-org";
        backToList(id);
        // Device ids append each kind's route name and the device number.
        DevDimmer porch = (DevDimmer) device(id + "_light_bulb_11");
        DevSwitch coffee = (DevSwitch) device(id + "_binary_switch_12");
        DevLock lock = (DevLock) device(id + "_lock_13");
        DevDoor door = (DevDoor) device(id + "_sensor_pod_14");
        // The porch light is off in the cloud: OFF, at 0%
        waitFor("the readings", () -> Boolean.TRUE.equals(lock.getStatus()) && Boolean.FALSE.equals(coffee.getStatus())
                && Boolean.FALSE.equals(porch.getStatus()));
        // Off in the cloud, the dimmer reads 0 as its level.
        assertEquals(Integer.valueOf(0), porch.getDimValue());
        assertFalse(door.isTripped());

        // A switch's desired state goes to its route, binary_switches
        row(coffee.getUniqueId()).findViewById(R.id.toggleButton).performClick();
        // Boolean.TRUE.equals passes only once device 12 stores powered as true, and stays false
        // while it is absent.
        waitFor("the coffee maker on in the cloud", () -> Boolean.TRUE.equals(cloud.reading("12", "powered")));

        cloud.setOpened("14", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // Opening the sensor pod on the server must show as a tripped door after the refresh.
        waitFor("the opened door", door::isTripped);
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    /**
     * The OAuth1 login activity the wizard started: once it has its request token it opens the
     * provider's authorize page, where the user agrees (the provider redirects to the app's
     * callback with a verifier); its result goes back to the wizard. Without a request token it
     * ends at once, refused.
     */
    private static void oauth1Login(Activity wizard, boolean expectOk) throws Exception {
        // Idling first lets the work posted by the authorize click run, so the login activity has
        // been requested before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(wizard).getNextStartedActivityForResult();
        assertNotNull("login started", started);
        // Robolectric does not launch started activities itself, so the login activity is built
        // from the intent's component class and taken through create, start and resume with that
        // same intent.
        Activity login = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class),
                started.intent).setup().get();
        WebView web = login.findViewById(R.id.wvAuthorise);
        // The login either finishes without a request token or loads the authorize page into its
        // web view; whichever happens first ends the wait.
        waitFor("the authorize page or the refusal", () -> login.isFinishing() || shadowOf(web).getLastLoadedUrl() != null);
        if (!login.isFinishing()) {
            // The web view loads nothing over the network under Robolectric, so the page is
            // fetched directly with redirects off, consenting in the user's place.
            HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
            c.setInstanceFollowRedirects(false);
            // The 302 answer carries the callback with its verifier in the Location header.
            assertEquals(302, c.getResponseCode());
            String redirect = c.getHeaderField("Location");
            c.disconnect();
            // Handing that callback to the web view client as a finished page lets the login
            // activity read the verifier and finish.
            shadowOf(web).getWebViewClient().onPageFinished(web, redirect);
            waitFor("the end of the login", login::isFinishing);
        }
        // RESULT_OK is expected for a completed login, RESULT_CANCELED for a refused one.
        assertEquals(expectOk ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        // The wizard never receives the result on its own, so it is delivered against the original
        // intent with the login's code and data.
        shadowOf(wizard).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // Idling again lets the wizard act on the result before the caller checks its screen.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
