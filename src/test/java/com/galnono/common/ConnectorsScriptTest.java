/*
 * Drives two script-run connectors end to end, then checks how a script connector loads. Each
 * connector test starts a local server through serve, opens the device list and adds the connector
 * through its wizard or OAuth2 step. It then reaches the devices by unique id, built as the
 * connector's prefix, an address or user id, and a suffix. Commands on the devices reach the
 * server, and the test reads the server's state back; refreshes are awaited through waitFor
 * conditions. The @After step stops the servers and sets the default locale back to US, which the
 * locale test changes.
 */
package com.galnono.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.galnono.common.connectors.A_IHConn_Javascript;
import com.galnono.common.connectors.IHConn_FlexFitbitJS;
import com.galnono.common.connectors.IHConn_KodiJS;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.devices.DevPlayer;
import com.galnono.common.devices.DevTrackerSteps;
import com.galnono.common.devices.DevTrackerWeight;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.FitbitServer;
import standin.KodiServer;

import static com.galnono.common.SystemSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Systems (job 4) run by scripts (A_IHConn_Javascript with its scripts in assets/Resources): Kodi
 * on a LAN JSON-RPC API and Fitbit, a cloud reached through the generic OAuth2 login, each added
 * through the script's own wizard steps, pointed at a stand-in on 127.0.0.1; then their devices
 * load, refresh and take commands. Then the script loading path (polyglot, the _lang file,
 * IHCommon.js) and the conversions the script contract rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectorsScriptTest {

    @After
    public void stopServers() {
        // JUnit runs this after each test, even a failed one, so a server left from one test
        // cannot answer the next.
        SystemSteps.stopServers();
        // The locale test switches to Locale.FRANCE, so resetting here keeps later tests on US
        // text even when that test fails before its own reset.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void kodi_addedThroughScriptWizard_listsRefreshesAndCommands() throws Exception {
        // The arguments read as title, artist pairs, matching the later assertions: song 0 is Blue
        // in Green by Miles Davis, and the next one is So What.
        KodiServer kodi = serve(new KodiServer("Blue in Green", "Miles Davis", "So What", "Miles Davis"));
        // With a login required, the wizard's user and password fields must carry kodi and secret
        // for the connection step to report success.
        kodi.requireLogin("kodi", "secret");
        openDeviceList();

        Activity wizard = openWizard(IHConn_KodiJS.class);
        List<EditText> fields = pageViews(wizard, EditText.class);
        // The Kodi script's first wizard page has exactly three text fields, filled in order with
        // address, user and password.
        assertEquals(3, fields.size());
        fields.get(0).setText(kodi.address());
        fields.get(1).setText("kodi");
        fields.get(2).setText("secret");
        next(wizard);
        // The second next is pressed only once the page shows the success text, since the
        // connection check does not finish within the first next.
        waitFor("the connection step", () -> texts(wizard).contains("Connected to Kodi"));
        next(wizard);
        // Completion of the wizard is observed as its activity finishing.
        assertTrue(wizard.isFinishing());

        String id = "KD_127-0-0-1-" + kodi.address().split(":")[1];
        IHConnector conn = backToList(id);
        // The group and the devices hang off the connector id through suffixes: _media for the
        // group and _player for the player.
        assertEquals("Media", main().findGroupFromUniqueID(id + "_media").getName());
        DevPlayer player = (DevPlayer) device(id + "_player");
        assertSame(conn, player.getConnector());

        // The state changes on the server only, so the player learns of it through its own
        // refresh, hence the waitFor.
        kodi.play(0);
        waitFor("the playing song", () -> player.getStatusPlayer() && "Blue in Green".equals(player.getTitle()));
        assertEquals("Miles Davis", player.getArtist());
        // The test expects a starting volume of 50; 0.01 is the tolerance for the double
        // comparison.
        assertEquals(50.0, player.getVolumeValue(), 0.01);

        player.sendActionToBox("Pause");
        waitFor("the pause on Kodi", () -> !kodi.playing());
        player.sendActionToBox("Next");
        waitFor("the next song read back", () -> "So What".equals(player.getTitle()));
        // The UI setter sends 80.0, which the server holds as the integer 80.
        player.setPlayerVolumeValueFromUI(80.0);
        waitFor("the volume on Kodi", () -> kodi.volume() == 80);

        // Once the server stops, the next refresh fails, and the player must then report an
        // unknown status.
        kodi.stop();
        waitFor("the unreachable player", player::isStatusUnknown);
    }

    @Test
    public void fitbit_addedThroughOAuth2Step_listsRefreshesGraphsAndRenewsItsToken() throws Exception {
        // The server accepts only this client id and secret, so the settings below must give the
        // same pair.
        FitbitServer cloud = serve(new FitbitServer("fb-client", "fb-secret"));
        openDeviceList();
        // These settings point the Fitbit script at the local server (API base, authorize URI and
        // client credentials) and must be in place before the connector is added.
        setting("fitbit_api", cloud.url());
        setting("fitbit_authorize_uri", cloud.url() + "/oauth2/authorize");
        setting("fitbit_client_id", "fb-client");
        setting("fitbit_client_secret", "fb-secret");

        // Runs the generic OAuth2 step until the page shows the connected user's name.
        addedThroughOAuth2(IHConn_FlexFitbitJS.class, "Connected as Ann");

        // Fitbit connectors are keyed by FF_ and the cloud's user id rather than by an address.
        String id = "FF_" + FitbitServer.USER;
        IHConnector conn = backToList(id);
        // The weight tracker can exist before its goal is read, so the wait covers both its type
        // and a goal of 68.0.
        waitFor("the trackers", () -> main().findDeviceFromUniqueID(id + "_weight") instanceof DevTrackerWeight
                && Double.valueOf(68.0).equals(((DevTrackerWeight) device(id + "_weight")).getGoalValue()));
        DevTrackerSteps steps = (DevTrackerSteps) device(id + "_steps");
        assertEquals(Double.valueOf(1200), steps.getSensorValue());
        assertEquals(Double.valueOf(10000), steps.getGoalValue());
        assertEquals(71.4, ((DevTrackerWeight) device(id + "_weight")).getSensorValue(), 0.001);

        // Graph: the script's [time, value] pairs, the steps of each day, become the graph's points
        long day = 86400000L, now = System.currentTimeMillis();
        // Records 5000 steps two days ago, so the graph over the last three days starts at 5000
        // and ends with today's 1200.
        cloud.walked(new Date(now - 2 * day), 5000, 12);
        // The range runs from two days ago to now, so three daily points are expected.
        List<Map.Entry<Long, Double>> points = ((IGraphableHandler) conn).getGraphableValues(steps, 21, new Date(now - 2 * day), new Date(now));
        assertEquals(3, points.size());
        assertEquals(Double.valueOf(5000), points.get(0).getValue());
        assertEquals(Double.valueOf(1200), points.get(2).getValue());
        // Points come ordered by their time key, oldest first.
        assertTrue(points.get(2).getKey() > points.get(0).getKey());

        // The access token expires: the next refresh renews it with the refresh token, and saves it
        SharedPreferences conf = RuntimeEnvironment.getApplication().getSharedPreferences(id, Context.MODE_PRIVATE);
        // The connector keeps its OAuth2 tokens in SharedPreferences named after its id.
        String oldToken = conf.getString("access_token", null);
        // An expires_at of 1 lies far in the past, and expireAccessTokens makes the server refuse
        // the old token, so the refresh passes only if it renews the token first.
        conf.edit().putString("expires_at", "1").commit();
        cloud.expireAccessTokens();
        // With 2000 more steps today, the expected total is 1200 + 2000 = 3200.
        cloud.walk(2000, 1);
        // Moves the main looper clock 15 minutes ahead so the scheduled refresh runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        waitFor("the refresh with a renewed token", () -> Double.valueOf(3200).equals(steps.getSensorValue()));
        assertNotEquals(oldToken, conf.getString("access_token", null));
        // The new expiry is stored as a number in milliseconds and must lie after the test's start
        // time.
        assertTrue(Double.parseDouble(conf.getString("expires_at", "0")) > now);
    }

    @Test
    public void scriptLoad_translatesWithTheLangFile_andMissingScriptLoadsNothing() throws Exception {
        openDeviceList();
        // The same first step description comes out in French and then in English from one script
        // and its _lang file; a new connector is built after each locale change.
        Locale.setDefault(Locale.FRANCE);
        assertEquals("Activez le contrôle à distance par HTTP dans les réglages de Kodi.", firstStepDescription(new IHConn_KodiJS(main())));
        Locale.setDefault(Locale.US);
        assertEquals("Enable remote control via HTTP in Kodi's settings.", firstStepDescription(new IHConn_KodiJS(main())));

        // A script connector whose script is not in the assets: nothing to call, no configuration
        A_IHConn_Javascript none = new A_IHConn_Javascript(main(), null) {
            @Override
            public String getJsFileName() {
                return "NoSuchConnector";
            }
        };
        // With no script under that name, both the configuration and any function call come back
        // null instead of throwing.
        assertNull(none.getConfiguration());
        assertNull(none.callStaticFunction("getRefreshRate", new Object[0]));
    }

    @SuppressWarnings("unchecked")
    private static String firstStepDescription(A_IHConn_Javascript conn) {
        // The configuration's steps entry is a list of maps, and the description of step 0 is read
        // from it; an absent or empty list throws and fails the test.
        HashMap<String, Object> conf = conn.getConfiguration();
        return (String) ((List<HashMap<String, Object>>) conf.get("steps")).get(0).get("description");
    }
}
