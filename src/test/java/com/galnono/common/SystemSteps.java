package com.galnono.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.PrefsActivity;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.groups.IHGroup;
import com.galnono.common.widgets.IHWidget;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import standin.HAPIServer;
import standin.WebStandin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user's steps that the connector tests share: the device list, My systems and a system's
 * wizard, the OAuth login, dialogs, waiting for the box. A test runs one device list at a time:
 * the one openDeviceList started, which openWizard hides and backToList shows again.
 */
final class SystemSteps {
    private SystemSteps() { }

    /** The partner (installer-managed) build's package name. */
    static final String PARTNER_PACKAGE = "com.evertygo.homeautomation.app";
    private static final List<WebStandin> servers = new ArrayList<>();
    /** The OAuth2 states the logins carried: each login has its own. */
    private static final Set<String> oauthStates = new HashSet<>();
    private static ActivityController<DetailedHAActivity> list;
    private static boolean listStopped;

    static IHMain main() {
        return ((IHApplication) RuntimeEnvironment.getApplication()).getIHMain();
    }

    /** A setting read through IHMain.getInternalParam (e.g. a cloud server pointed at this machine). */
    static void setting(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("INTERNAL_" + key, value).commit();
    }

    /** A stand-in that stopServers stops at the end of the test. */
    static <T extends WebStandin> T serve(T server) {
        servers.add(server);
        return server;
    }

    static void stopServers() {
        for (WebStandin s : servers)
            s.stop();
        servers.clear();
    }

    /** The launcher's device list after the first run: dialogs accepted, the Demo system loaded. */
    static ActivityController<DetailedHAActivity> openDeviceList() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        list = Robolectric.buildActivity(DetailedHAActivity.class, launch).setup();
        listStopped = false;
        Start.acceptDialogs();
        waitFor("the Demo system", () -> main().getIHConnectors().size() == 1 && !main().getDevices().isEmpty());
        return list;
    }

    /** My systems, Add a system, then the connector's row: returns the wizard the program starts. */
    static Activity openWizard(Class<?> connClass) throws Exception {
        list.get().showMysystems();
        Intent mySystems = shadowOf(list.get()).getNextStartedActivity();
        if (!listStopped)
            list.pause().stop();
        listStopped = true;
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, mySystems).setup().get();
        Preference add = null;
        for (Fragment f : prefs.getFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragment)
                add = ((PreferenceFragment) f).findPreference("prefs_addconnector");
        }
        assertNotNull("Add a system", add);
        add.getOnPreferenceClickListener().onPreferenceClick(add);
        shadowOf(Looper.getMainLooper()).idle();
        ListView kinds = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int row = main().getConnectorsToDisplay().indexOf(connClass);
        assertTrue(connClass.getSimpleName() + " offered", row >= 0);
        kinds.performItemClick(null, row, row);
        Intent start = shadowOf(prefs).getNextStartedActivity();
        assertNotNull("wizard started", start);
        return Robolectric.buildActivity(Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start)
                .setup().get();
    }

    /**
     * "Add a system", this kind picked: the wizard that PrefsCommon starts for it (its CONN_WIZARD,
     * with the kind's short name), once IHMain allows one more system.
     */
    @SuppressWarnings("unchecked")
    static <A extends Activity> A startWizard(Activity from, Class<? extends IHConnector> kind) throws Exception {
        assertTrue("the free version allows a second system", main().prepareAddConnector(from, kind));
        Class<? extends Activity> wizard = (Class<? extends Activity>) kind.getField("CONN_WIZARD").get(null);
        Intent intent = new Intent(from, wizard).putExtra("shortname", (String) kind.getField("CONN_SHORTNAME").get(null));
        return (A) Robolectric.buildActivity(wizard, intent).setup().get();
    }

    /** Back on the device list: it reloads the systems; returns the new one once loaded. */
    static IHConnector backToList(String connId) {
        if (listStopped)
            list.restart().resume();
        else
            list.pause().resume();
        listStopped = false;
        return waitForLoaded(connId);
    }

    /** Waits until the system with this id has loaded its devices, and returns its connector. */
    static IHConnector waitForLoaded(String connId) {
        waitFor(connId + " loaded", () -> connector(connId) != null && !connector(connId).shouldReload()
                && !main().getDevicesFromConnector(connector(connId)).isEmpty());
        return connector(connId);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The wizard's Next (Finish on the last page). */
    static void next(Activity a) {
        a.findViewById(R.id.btn_action_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The login activity the wizard started: its web page is the provider's authorize page, where
     * the user accepts (the provider redirects with a code) or is refused; the activity's result
     * goes back to the wizard.
     */
    static void oauthLogin(Activity wizard, boolean expectOk) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(wizard).getNextStartedActivityForResult();
        assertNotNull("login started", started);
        Activity login = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class),
                started.intent).setup().get();
        WebView web = login.findViewById(R.id.wvAuthorise);
        String page = shadowOf(web).getLastLoadedUrl();
        assertNotNull("authorize page", page);
        assertTrue("a state of this login alone", oauthStates.add(Uri.parse(page).getQueryParameter("state")));
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        String redirect = c.getHeaderField("Location");
        c.disconnect();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        waitFor("the end of the login", login::isFinishing);
        assertEquals(expectOk ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        shadowOf(wizard).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A script kind's wizard whose OAuth2 consent the provider refuses: the error toast, then Cancel. */
    static void refusedOAuth2(Class<?> connClass) throws Exception {
        Activity refused = openWizard(connClass);
        button(refused, refused.getString(R.string.authorize)).performClick();
        oauthLogin(refused, false);
        assertEquals(refused.getString(R.string.error_oauth_authorization), ShadowToast.getTextOfLatestToast());
        refused.findViewById(R.id.btn_action_cancel).performClick();
    }

    /** A script kind's wizard through its OAuth2 consent to the end, its connection step saying connected. */
    static void addedThroughOAuth2(Class<?> connClass, String connected) throws Exception {
        Activity wizard = openWizard(connClass);
        button(wizard, wizard.getString(R.string.authorize)).performClick();
        oauthLogin(wizard, true);
        waitFor("the connection step", () -> texts(wizard).contains(connected));
        next(wizard);
        assertTrue(wizard.isFinishing());
    }

    /** A script kind's wizard asking a login and password: a wrong password refused, then the right one to the end. */
    static void addedWithPassword(Class<?> connClass, String login, String password, String connected) throws Exception {
        Activity wizard = openWizard(connClass);
        List<EditText> fields = pageViews(wizard, EditText.class);
        fields.get(0).setText(login);
        fields.get(1).setText("wrong");
        next(wizard);
        assertEquals("Login refused", dialogMessage("the refusal"));
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        fields.get(1).setText(password);
        next(wizard);
        waitFor("the connection step", () -> texts(wizard).contains(connected));
        next(wizard);
        assertTrue(wizard.isFinishing());
    }

    /** Closes the latest dialog with the given button (DialogInterface.BUTTON_*). */
    static void clickDialog(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        Button b = d instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the dialog that tells a result (not a progress dialog), returns its message. */
    static String dialogMessage(String what) {
        waitFor(what, () -> isShowing(Dialog.class) && !isShowing(ProgressDialog.class));
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits for the wizard's result dialog (after its test), closes it, returns its message. */
    static String closeResultDialog() {
        String message = dialogMessage("the result dialog");
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        return message;
    }

    static boolean isShowing(Class<? extends Dialog> kind) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && kind.isInstance(d);
    }

    /** Runs the main looper (clock included) until cond holds, the box's answers arriving meanwhile. */
    static void waitFor(String what, BooleanSupplier cond) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    static IHConnector connector(String uniqueId) {
        for (IHConnector c : new ArrayList<>(main().getIHConnectors()))
            if (c.getUniqueId().equals(uniqueId))
                return c;
        return null;
    }

    /** The device with this unique id, which must be there. */
    /** The device with this id; a loading system adds its devices one by one in the background. */
    static IHDevice device(String uniqueId) {
        IHDevice d = main().findDeviceFromUniqueID(uniqueId);
        if (d == null) {
            waitFor(uniqueId, () -> main().findDeviceFromUniqueID(uniqueId) != null);
            d = main().findDeviceFromUniqueID(uniqueId);
        }
        return d;
    }

    /** The device of a system with this name, once its connector has loaded it. */
    static IHDevice device(String systemId, String name) {
        IHConnector c = connector(systemId);
        if (c != null)
            for (IHDevice d : main().getDevicesFromConnector(c))
                if (name.equals(d.getName()))
                    return d;
        return null;
    }

    /** The row of a device on the device list, looking through its room pages. */
    static IHWidget row(String deviceId) {
        ViewPager pager = list.get().findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            IHWidget w = findRow(pager, deviceId);
            if (w != null)
                return w;
        }
        throw new AssertionError("no row for " + deviceId);
    }

    private static IHWidget findRow(View v, String deviceId) {
        if (v instanceof IHWidget && ((IHWidget) v).getDevice().getUniqueId().equals(deviceId))
            return (IHWidget) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                IHWidget w = findRow(((ViewGroup) v).getChildAt(i), deviceId);
                if (w != null)
                    return w;
            }
        return null;
    }

    /** The group with this unique id, which must be there and belong to conn. */
    static IHGroup group(IHConnector conn, String uniqueId) {
        IHGroup g = main().findGroupFromUniqueID(uniqueId);
        assertNotNull(uniqueId, g);
        assertSame(conn, g.getConnector());
        return g;
    }

    // ---- the script wizard's page shown

    /** The views of this class on the wizard page shown, in order (EditText: its fields). */
    static <T extends View> List<T> pageViews(Activity wizard, Class<T> cls) {
        return views(((android.widget.ViewFlipper) wizard.findViewById(R.id.wizard_flipper)).getCurrentView(), cls);
    }

    /** The views of this kind in a view's tree, in layout order. */
    static <T extends View> List<T> views(View root, Class<T> cls) {
        List<T> ret = new ArrayList<>();
        collect(root, cls, ret);
        return ret;
    }

    /** Opens an entry of the list's drawer. */
    static void drawer(Activity list, int entry) {
        ((NavigationView) list.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(entry, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The HTTPS clients trust the stand-in: HttpURLConnection's default factory, and the one the
     * platform's Apache SSLSocketFactory took from it when first built. Returns what puts them back.
     */
    static Runnable trust(HAPIServer hapi) {
        SSLSocketFactory jdkDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        Object apacheDefault = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
        Object apacheSocketFactory = ReflectionHelpers.getField(apacheDefault, "socketfactory");
        HttpsURLConnection.setDefaultSSLSocketFactory(hapi.clientSocketFactory());
        ReflectionHelpers.setField(apacheDefault, "socketfactory", hapi.clientSocketFactory());
        return () -> {
            HttpsURLConnection.setDefaultSSLSocketFactory(jdkDefault);
            ReflectionHelpers.setField(apacheDefault, "socketfactory", apacheSocketFactory);
        };
    }

    /** The package name the app runs under: the partner build is this app under its own name. */
    static void packageName(String name) {
        ReflectionHelpers.setField(ReflectionHelpers.getField(((Application) RuntimeEnvironment.getApplication()).getBaseContext(),
                "mPackageInfo"), "mPackageName", name);
    }

    /** Runs an activity of the partner build (Robolectric finds its manifest entry under this build's name). */
    static <T extends Activity> T partner(Class<T> cls, Intent intent) {
        packageName("com.galnono.common");
        ActivityController<T> built = Robolectric.buildActivity(cls, intent);
        packageName(PARTNER_PACKAGE);
        built.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return built.get();
    }

    static String texts(Activity wizard) {
        StringBuilder sb = new StringBuilder();
        for (TextView tv : pageViews(wizard, TextView.class))
            sb.append(tv.getText()).append('\n');
        return sb.toString();
    }

    static Button button(Activity wizard, String text) {
        for (Button b : pageViews(wizard, Button.class))
            if (text.contentEquals(b.getText()))
                return b;
        throw new AssertionError("No button " + text);
    }

    private static <T extends View> void collect(View v, Class<T> cls, List<T> out) {
        if (cls.isInstance(v))
            out.add(cls.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), cls, out);
    }
}
