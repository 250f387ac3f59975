/*
 * Robolectric tests that run each cloud connector against a local HTTP server started through
 * serve, after the connector's API URLs and client credentials are redirected with setting. Each
 * flow opens the device list, then the connector's wizard, types the account or completes the
 * OAuth login and presses Next; backToList gives the loaded connector. Groups and devices are then
 * looked up by unique ids built from the system id, a kind prefix such as _G_ or _D_ and the
 * cloud's own id. Assertions poll with waitFor while the server's state is changed or read back,
 * and the @After method stops the servers after each test.
 */
package com.galnono.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_Koubachi;
import com.galnono.common.connectors.IHConn_MyFox;
import com.galnono.common.connectors.IHConn_Netatmo;
import com.galnono.common.connectors.IHConn_NetatmoTherm;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.devices.DevAlarmState;
import com.galnono.common.devices.DevDoor;
import com.galnono.common.devices.DevPilotWire;
import com.galnono.common.devices.DevPlant;
import com.galnono.common.devices.DevRain;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSmoke;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTempHygro;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.IHDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import standin.KoubachiServer;
import standin.MyFoxServer;
import standin.NetatmoServer;

import static com.galnono.common.SystemSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Systems (job 4) for the cloud connectors Koubachi, MyFox, Netatmo weather and thermostat: each is
 * added through the wizard the program starts for it (MyFox through its OAuth2 login), with the
 * app parameters (INTERNAL_ settings) pointing its cloud at a stand-in on 127.0.0.1; then its rooms
 * and devices must load, a change in the cloud must show after the refresh, and a device action
 * must reach the cloud and change its state. Then the token and login rules these rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectorsCloudTest {

    /**
     * Runs after every test, passed or failed, and hands the servers started through serve to
     * SystemSteps.stopServers.
     */
    @After
    public void stopServers() {
        SystemSteps.stopServers();
    }

    // ---------------------------------------------------------------------------------------
    // Koubachi

    @Test
    public void koubachi_addedThroughWizard_listsRefreshesAndCommands() throws Exception {
        // The server accepts only this login and password; the wizard helper's password argument
        // decides whether the login succeeds.
        KoubachiServer cloud = serve(new KoubachiServer("ann@example.org", "secret"));
        // Plant 1 has a sensor address, plant 2 none; each room name becomes a group of the
        // system.
        cloud.addPlant(1, "Basil", "Kitchen", "00:06:66:00:00:01", true);
        cloud.addPlant(2, "Ficus", "Living room", null, false);
        Activity wizard = koubachiWizard(cloud, "secret");
        // The wizard's message shows the account's id and name once the login test succeeds; the
        // id 42 then gives the system id KO_42.
        waitFor("the connection test", () -> text(wizard, R.id.koubachi_conn_message).equals("42 (Ann)"));
        next(wizard);
        assertTrue(wizard.isFinishing());

        // Group ids carry the room name as given, spaces included, after KO_42_G_.
        IHConnector conn = backToList("KO_42");
        assertEquals("Kitchen", group(conn, "KO_42_G_Kitchen").getName());
        assertEquals("Living room", group(conn, "KO_42_G_Living room").getName());
        DevPlant basil = (DevPlant) device("KO_42_D_1");
        assertEquals("Basil", basil.getName());
        assertEquals("Ficus", device("KO_42_D_2").getName());

        // Readings arrive only with the first refresh, so they are polled; 30 is the moisture the
        // server reports before watering.
        waitFor("the sensor readings", () -> Double.valueOf(30.0).equals(basil.getHygroValue()));
        assertEquals(21.5, basil.getTempValue(), 0.001);
        assertEquals("00:06:66:00:00:01", basil.getSensorAttached());
        assertTrue(basil.getWaterAdvice().isPending());
        assertNull(((DevPlant) device("KO_42_D_2")).getSensorAttached());
        // Graph: the temperature readings, sent in kelvin, in degrees Celsius
        List<java.util.Map.Entry<Long, Double>> temperatures = ((IGraphableHandler) conn).getGraphableValues(basil, 1,
                new java.util.Date(System.currentTimeMillis() - 86400000L), new java.util.Date());
        // The last point is the latest reading, 21.5 degrees, the same as the plant's current
        // temperature.
        assertEquals(21.5, temperatures.get(temperatures.size() - 1).getValue(), 0.001);

        // The plant's first custom action reaches the server as the water.performed task, and a
        // later refresh shows moisture 80 and no pending advice.
        basil.launchCustomAction(basil.getCustomActions().get(0));
        waitFor("the care action in the cloud", () -> cloud.tasks(1).contains("water.performed"));
        waitFor("the watered plant", () -> Double.valueOf(80.0).equals(basil.getHygroValue()) && !basil.getWaterAdvice().isPending());
    }

    @Test
    public void koubachi_refusedLogin_addsNoSystem() throws Exception {
        KoubachiServer cloud = serve(new KoubachiServer("ann@example.org", "secret"));
        Activity wizard = koubachiWizard(cloud, "wrong");
        // A refused login shows msg_koubachiconnissue; Next then closes the wizard with
        // RESULT_CANCELED, and no KO_ id reaches pref_connectors.
        String refused = wizard.getString(R.string.msg_koubachiconnissue);
        waitFor("the refusal", () -> text(wizard, R.id.koubachi_conn_message).equals(refused));
        next(wizard);
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wizard).getResultCode());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(wizard).getString("pref_connectors", "").contains("KO_"));
    }

    // ---------------------------------------------------------------------------------------
    // MyFox

    @Test
    public void myfox_addedThroughOAuthLogin_listsRefreshesAndCommands() throws Exception {
        // The server expects this client id and secret and this user login; the settings made by
        // pointMyFoxAt and the OAuth login must match them.
        MyFoxServer cloud = serve(new MyFoxServer("mf-client", "mf-secret", "ann", "pw"));
        ActivityController<DetailedHAActivity> list = openDeviceList();
        pointMyFoxAt(cloud);

        Activity wizard = openWizard(IHConn_MyFox.class);
        // Next stays disabled until the OAuth authorization has succeeded.
        assertFalse("Next waits for the authorization", wizard.findViewById(R.id.btn_action_next).isEnabled());
        wizard.findViewById(R.id.but_authorize).performClick();
        oauthLogin(wizard, true);
        assertTrue(wizard.findViewById(R.id.btn_action_next).isEnabled());
        next(wizard);
        Spinner sites = wizard.findViewById(R.id.myfox_wiz_names);
        // The site spinner lists each site as its label and id; site 1001 gives the system id
        // MF_1001.
        waitFor("the sites", () -> "Home (1001)".equals(sites.getSelectedItem()));
        next(wizard);
        assertTrue(wizard.isFinishing());

        IHConnector conn = backToList("MF_1001");
        assertEquals("Home", group(conn, "MF_1001_G_1001").getName());
        // Device ids add a kind prefix after MF_1001: D_ for plain devices, DS_ for a scenario
        // switch, DT_ for a temperature, DO_ for smoke, DST_ for a door, DG_ for gate scenes and
        // D_SEC for the alarm.
        DevSwitch socket = (DevSwitch) device("MF_1001_D_11");
        assertEquals("Lamp socket", socket.getName());
        assertTrue(device("MF_1001_D_31") instanceof DevShutter);
        DevPilotWire heater = (DevPilotWire) device("MF_1001_D_21");
        DevScene evening = (DevScene) device("MF_1001_D_41");
        DevSwitch holidays = (DevSwitch) device("MF_1001_DS_42");
        DevTemperature hall = (DevTemperature) device("MF_1001_DT_51");
        assertTrue(device("MF_1001_DO_61") instanceof DevSmoke);
        DevDoor door = (DevDoor) device("MF_1001_DST_71");
        DevAlarmState alarm = (DevAlarmState) device("MF_1001_D_SEC");

        // The first refresh must fill the alarm state, the hall temperature and the heater mode
        // before they are checked.
        waitFor("the refreshed states", () -> alarm.getStatus() != null && "disarmed".equals(alarm.getStatus().getId())
                && Double.valueOf(19.5).equals(hall.getValue()) && heater.getStatus() != null);
        assertEquals(DevPilotWire.PILOT_ECO, heater.getStatus().getId());
        assertFalse(door.isTripped());
        // The server's new door state and temperature must show after the next refresh, so both
        // are polled together.
        cloud.setFrontDoor("opened");
        cloud.setHallTemperature(20.5);
        waitFor("the opened door", () -> door.isTripped() && Double.valueOf(20.5).equals(hall.getValue()));
        // Graph, on a phone east of UTC: the readings of the last hour, the change at its end
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            long now = System.currentTimeMillis();
            List<java.util.Map.Entry<Long, Double>> points = ((IGraphableHandler) conn).getGraphableValues(hall, 1,
                    new java.util.Date(now - 3600000), new java.util.Date(now));
            // The first key is the range start truncated to whole seconds: with now - 3600000 =
            // 1700000000123, the key is 1700000000000, whatever the default zone.
            assertEquals(Long.valueOf((now - 3600000) / 1000 * 1000), points.get(0).getKey());
            assertEquals(Double.valueOf(19.5), points.get(0).getValue());
            assertEquals(Double.valueOf(20.5), points.get(points.size() - 1).getValue());
        } finally {
            // Restores the zone so later tests keep the JVM default.
            java.util.TimeZone.setDefault(zone);
        }

        // Each UI call below sends a command; the server's state is polled until it shows the
        // change.
        alarm.setStatusFromUI(alarm.getAvailableValues().get("armed"), null);
        waitFor("the armed alarm in the cloud", () -> cloud.alarm().equals("armed"));
        socket.setStatusFromUI(true);
        waitFor("the socket on", () -> "on".equals(cloud.socket("11")));
        ((DevShutter) device("MF_1001_D_31")).setPositionFromUI(100);
        waitFor("the shutter open", () -> "open".equals(cloud.shutter("31")));
        evening.launchSceneFromUI();
        waitFor("the scenario played", () -> cloud.played().contains("41"));
        holidays.setStatusFromUI(true);
        // The scenario switch reads true only after the server has enabled it and a refresh has
        // read it back.
        waitFor("the scenario enabled and read back", () -> holidays.getStatus());

        // The gate's two scenes; the app reloads its systems, their names stay
        IHDevice gate = device("MF_1001_DG_81_1");
        assertEquals("Garden gate 1", gate.getName());
        // Marking the prefs dirty and pausing then resuming the list makes the app reload its
        // systems, so the gate device becomes a new object with the same names.
        IHMain.setPrefsDirty(true, RuntimeEnvironment.getApplication());
        list.pause().resume();
        waitFor("the reloaded gate", () -> main().findDeviceFromUniqueID("MF_1001_DG_81_1") != null
                && main().findDeviceFromUniqueID("MF_1001_DG_81_1") != gate);
        assertEquals("Garden gate 1", device("MF_1001_DG_81_1").getName());
        assertEquals("Garden gate 2", device("MF_1001_DG_81_2").getName());
    }

    @Test
    public void myfox_refusedAuthorization_keepsTheWizardWaiting() throws Exception {
        // The server expects a client id the app is not given, so the authorization is refused.
        MyFoxServer cloud = serve(new MyFoxServer("other-client", "mf-secret", "ann", "pw"));
        openDeviceList();
        pointMyFoxAt(cloud);
        Activity wizard = openWizard(IHConn_MyFox.class);
        wizard.findViewById(R.id.but_authorize).performClick();
        oauthLogin(wizard, false);
        // The refusal is reported by toast, and Next stays disabled.
        assertEquals(wizard.getString(R.string.error_myfox_authorization), ShadowToast.getTextOfLatestToast());
        assertFalse(wizard.findViewById(R.id.btn_action_next).isEnabled());
    }

    @Test
    public void myfox_expiredToken_isRenewed_aRefusedRenewalStopsAndAsksToReauthenticate() throws Exception {
        MyFoxServer cloud = serve(new MyFoxServer("mf-client", "mf-secret", "ann", "pw"));
        ActivityController<DetailedHAActivity> list = openDeviceList();
        pointMyFoxAt(cloud);
        // A configured system whose access token has expired: only its refresh token is valid.
        String refresh = new com.fasterxml.jackson.databind.ObjectMapper().readTree(
                httpPost(cloud.url() + "/oauth2/token", "grant_type=password&username=ann&password=pw", "mf-client:mf-secret"))
                .get("refresh_token").asText();
        SharedPreferences conf = RuntimeEnvironment.getApplication().getSharedPreferences("MF_1001", Context.MODE_PRIVATE);
        // An expiry of 1 ms after the epoch is long past, so loading the system must first renew
        // the access token with the stored refresh token.
        conf.edit().putString("myfox_accesstoken", "expired").putString("myfox_refreshtoken", refresh).putLong("myfox_expiretime", 1)
                .putString("myfox_site", "{\"siteId\":\"1001\",\"label\":\"Home\"}").putString("pref_systemname", "Home").commit();
        // Adds MF_1001 to pref_connectors as a system configured earlier.
        addSystemId("MF_1001");

        backToList("MF_1001");
        String renewed = conf.getString("myfox_accesstoken", "");
        // The renewed token has the server's mf-at- prefix and an expiry in the future.
        assertTrue(renewed, renewed.startsWith("mf-at-"));
        assertTrue(conf.getLong("myfox_expiretime", 0) > System.currentTimeMillis());
        waitFor("the first refresh", () -> Double.valueOf(19.5).equals(((DevTemperature) device("MF_1001_DT_51")).getValue()));

        // The authorization is revoked, and the app restarts once the token has expired again:
        // the renewal is refused.
        cloud.revokeTokens();
        // The expiry is set back again so the reload must try a renewal, which the revoked refresh
        // token cannot pass.
        conf.edit().putLong("myfox_expiretime", 1).commit();
        IHMain.setPrefsDirty(true, RuntimeEnvironment.getApplication());
        list.pause().resume();
        // A refused renewal empties the stored refresh token and shows a dialog asking to sign in
        // again; the default x makes a missing key fail the check.
        waitFor("the re-authentication request", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && conf.getString("myfox_refreshtoken", "x").isEmpty());
        // Refreshing stops, and the temperature device holds no value.
        assertFalse("the refresh stopped", connector("MF_1001").isRefreshing());
        assertNull(((DevTemperature) device("MF_1001_DT_51")).getValue());
    }

    // ---------------------------------------------------------------------------------------
    // Netatmo weather station and thermostat

    @Test
    public void netatmoWeather_addedThroughWizard_listsAndRefreshes() throws Exception {
        NetatmoServer cloud = serve(new NetatmoServer("nt-client", "nt-secret", "ann@example.org", "pw"));
        Activity wizard = netatmoWizard(cloud, IHConn_Netatmo.class, "pw");
        // After login the wizard lists the account's stations; the location field shows the
        // station's country.
        waitFor("the stations", () -> text(wizard, R.id.netatmo_wiz_location).equals("FR"));
        assertEquals("Home (" + NetatmoServer.STATION + ")", ((Spinner) wizard.findViewById(R.id.netatmo_wiz_names)).getSelectedItem());
        next(wizard);
        assertTrue(wizard.isFinishing());

        // Ids start with NM_ and the station id; devices then add a module id and a suffix, such
        // as DEV_TH indoors, MOD_TH outdoors and MOD_R for rain.
        String id = "NM_" + NetatmoServer.STATION, prefix = id + "_";
        IHConnector conn = backToList(id);
        assertEquals("Home", group(conn, prefix + "G_" + NetatmoServer.STATION).getName());
        DevTempHygro indoor = (DevTempHygro) device(prefix + "DEV_TH");
        DevTempHygro outdoor = (DevTempHygro) device(prefix + NetatmoServer.OUTDOOR + "MOD_TH");
        assertEquals("Outdoor", outdoor.getName());
        DevRain rain = (DevRain) device(prefix + NetatmoServer.RAIN + "MOD_R");
        assertNotNull(device(prefix + "DEV_C"));

        // Polls until the indoor temperature and the rain total arrive with the first refresh.
        waitFor("the measures", () -> Double.valueOf(21.0).equals(indoor.getTempValue()) && Double.valueOf(42.0).equals(rain.getAccuRain()));
        assertEquals(Double.valueOf(8.5), outdoor.getTempValue());
        assertEquals(Double.valueOf(80.0), outdoor.getHygroValue());

        // Graph: the measures' series (values every step_time from beg_time) become the graph's points
        long begin = System.currentTimeMillis() / 1000 - 7200;
        List<java.util.Map.Entry<Long, Double>> points = ((IGraphableHandler) conn).getGraphableValues(outdoor, 1,
                new java.util.Date(begin * 1000), new java.util.Date());
        // The range starts two hours back; the series gives 4 points, the first at begin + 1800
        // seconds, keys turned from seconds into milliseconds, the last being the current 8.5.
        assertEquals(4, points.size());
        assertEquals(Long.valueOf((begin + 1800) * 1000), points.get(0).getKey());
        assertEquals(Double.valueOf(8.5), points.get(3).getValue());

        cloud.setOutdoorTemperature(3.5);
        // Advances the main looper five minutes so the periodic refresh runs and picks up 3.5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitFor("the next refresh (every 5 minutes)", () -> Double.valueOf(3.5).equals(outdoor.getTempValue()));
    }

    @Test
    public void netatmoThermostat_addedThroughWizard_setPointAndModeReachTheCloud() throws Exception {
        NetatmoServer cloud = serve(new NetatmoServer("nt-client", "nt-secret", "ann@example.org", "pw"));
        Activity wizard = netatmoWizard(cloud, IHConn_NetatmoTherm.class, "pw");
        // The thermostat wizard lists relays, not stations; the relay id makes the system id NT_
        // plus that id.
        waitFor("the relays", () -> ("Flat (" + NetatmoServer.RELAY + ")").equals(((Spinner) wizard.findViewById(R.id.netatmo_wiz_names)).getSelectedItem()));
        next(wizard);
        assertTrue(wizard.isFinishing());

        String id = "NT_" + NetatmoServer.RELAY;
        IHConnector conn = backToList(id);
        assertEquals("Flat", group(conn, id + "_G_" + NetatmoServer.RELAY).getName());
        DevThermostat therm = (DevThermostat) device(id + "_" + NetatmoServer.THERM + "MOD_T");
        assertEquals("Thermostat", therm.getName());
        // Mode and current temperature come from the first refresh.
        waitFor("the thermostat state", () -> therm.getMode() != null && Double.valueOf(19.0).equals(therm.getCurTemp()));
        assertEquals("program", therm.getMode().getId());
        assertEquals(Double.valueOf(19.5), therm.getSetPoint(0));

        // A set point from the UI puts the cloud in manual mode with an end time at least 10800
        // seconds, three hours, after the call.
        long before = System.currentTimeMillis() / 1000;
        therm.setSetPointFromUI(0, 21.5);
        waitFor("the manual set point in the cloud", () -> cloud.thermMode().equals("manual") && cloud.thermSetPoint() == 21.5);
        assertTrue(cloud.thermEndTime() >= before + 10800);
        therm.setModeFromUI(therm.getAvailableModes().get("away"));
        waitFor("the away mode in the cloud", () -> cloud.thermMode().equals("away"));
        // The mode read back from the cloud is only checked after the main looper has advanced six
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitFor("the mode read back", () -> "away".equals(therm.getMode().getId()));
    }

    @Test
    public void netatmo_expiredTokenIsRenewedOnLoad_wrongPasswordFindsNoStation() throws Exception {
        NetatmoServer cloud = serve(new NetatmoServer("nt-client", "nt-secret", "ann@example.org", "pw"));
        Activity wizard = netatmoWizard(cloud, IHConn_Netatmo.class, "wrong");
        Spinner names = wizard.findViewById(R.id.netatmo_wiz_names);
        waitFor("the discovery", () -> names.getCount() > 0);
        // With a wrong password no station is found: the spinner holds only the not-found entry,
        // and Next cancels the wizard.
        assertEquals(wizard.getString(R.string.pref_netatmo_discover_notfound), names.getSelectedItem());
        next(wizard);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wizard).getResultCode());

        // A configured station whose access token has expired: the load renews it first.
        String refresh = new com.fasterxml.jackson.databind.ObjectMapper().readTree(httpPost(cloud.tokenUri(),
                "client_id=nt-client&client_secret=nt-secret&grant_type=password&username=ann%40example.org&password=pw", null))
                .get("refresh_token").asText();
        String id = "NM_" + NetatmoServer.STATION;
        SharedPreferences conf = RuntimeEnvironment.getApplication().getSharedPreferences(id, Context.MODE_PRIVATE);
        conf.edit().putString("netatmo_deviceid", NetatmoServer.STATION).putString("netatmo_accesstoken", "old")
                .putString("netatmo_refreshtoken", refresh).putLong("netatmo_expiretime", 1).commit();
        // The stored access token is old and expired, so the measures can only arrive once the
        // load has renewed it with the stored refresh token.
        cloud.expireAccessTokens();
        addSystemId(id);
        backToList(id);
        String renewed = conf.getString("netatmo_accesstoken", "");
        assertTrue(renewed, renewed.startsWith("nt-at-"));
        assertTrue(conf.getLong("netatmo_expiretime", 0) > System.currentTimeMillis());
        DevTempHygro outdoor = (DevTempHygro) device(id + "_" + NetatmoServer.OUTDOOR + "MOD_TH");
        waitFor("the measures with the renewed token", () -> Double.valueOf(8.5).equals(outdoor.getTempValue()));
    }

    // ---------------------------------------------------------------------------------------
    // Helpers: the clouds pointed at their stand-ins, the wizards' login pages

    /** The Koubachi wizard, the account's login typed, Next: it tests the login in the cloud. */
    private static Activity koubachiWizard(KoubachiServer cloud, String password) throws Exception {
        // The list is opened first; the API URL is then pointed at the server before the wizard
        // starts.
        openDeviceList();
        setting("koubachi_api", cloud.apiUrl());
        Activity wizard = openWizard(IHConn_Koubachi.class);
        type(wizard, R.id.koubachi_wiz_login, "ann@example.org");
        type(wizard, R.id.koubachi_wiz_password, password);
        next(wizard);
        return wizard;
    }

    /**
     * Client id and secret match what the successful server expects; the host_ entries send two
     * fixed hosts to the server's URL.
     */
    private static void pointMyFoxAt(MyFoxServer cloud) {
        setting("myfox_client_id", "mf-client");
        setting("myfox_client_secret", "mf-secret");
        setting("myfox_api", cloud.apiUrl());
        setting("myfox_token_uri", cloud.url() + "/oauth2/token");
        setting("host_https://dev.myfox.me", cloud.url());
        setting("host_https://www.vendor.example", cloud.url());
    }

    /** The kind's Netatmo wizard, the account's login typed, Next: it lists the account's stations or relays. */
    private static Activity netatmoWizard(NetatmoServer cloud, Class<? extends IHConnector> kind, String password) throws Exception {
        openDeviceList();
        setting("netatmo_client_id", "nt-client");
        setting("netatmo_client_secret", "nt-secret");
        setting("netatmo_token_uri", cloud.tokenUri());
        setting("netatmo_api", cloud.apiUrl());
        Activity wizard = openWizard(kind);
        type(wizard, R.id.netatmo_wiz_login, "ann@example.org");
        type(wizard, R.id.netatmo_wiz_password, password);
        next(wizard);
        return wizard;
    }

    /**
     * Posts a url-encoded form, with HTTP Basic credentials when basic is not null, and returns
     * the whole body: the \A delimiter makes the stream one Scanner token. An error status throws
     * from getInputStream, and an empty body makes next() throw.
     */
    static String httpPost(String url, String form, String basic) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (basic != null)
            c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(basic.getBytes("UTF-8")));
        c.getOutputStream().write(form.getBytes("UTF-8"));
        try (java.util.Scanner s = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return s.next();
        }
    }

    /** A system configured earlier (as an imported configuration holds it). */
    private static void addSystemId(String id) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Appends to the comma-separated pref_connectors list; an empty list gives a leading
        // comma. Marking prefs dirty makes the next load pick the id up.
        p.edit().putString("pref_connectors", p.getString("pref_connectors", "") + "," + id).commit();
        IHMain.setPrefsDirty(true, RuntimeEnvironment.getApplication());
    }
}
