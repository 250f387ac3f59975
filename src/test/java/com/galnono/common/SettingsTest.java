/*
 * Drives the settings screens under Robolectric and checks what they change in the stored
 * preferences, in the loaded systems and in the dialogs shown. Each test builds activities through
 * the shared helpers. open builds PrefsActivity on a chosen fragment. fragment runs pending
 * fragment transactions and the main looper before returning the PreferenceFragment that is
 * showing. click taps a preference by finding its row in the screen's root adapter. Dialog flows
 * take the latest dialog and press its buttons, and the main looper is idled after each step so
 * posted callbacks have run before the assertions. State lives in the default and per-system
 * SharedPreferences and in the application's IHMain.
 */
package com.galnono.common;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.design.widget.NavigationView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnono.common.activities.ImportConfActivity;
import com.galnono.common.activities.UploadConfActivityHAPI;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.LiteVersionDialog;
import com.galnono.common.common.serializable.FileObjects;
import com.galnono.common.common.serializable.MultiplePreferencesObjects;
import com.galnono.common.conf.DemoPrefsFragment;
import com.galnono.common.conf.PrefsActivity;
import com.galnono.common.conf.PrefsAddConnFragment;
import com.galnono.common.conf.PrefsMainFragment;
import com.galnono.common.connectors.IHConn_Demo;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.license.LicenseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import standin.HAPIServer;

import static com.galnono.common.SystemSteps.PARTNER_PACKAGE;
import static com.galnono.common.SystemSteps.drawer;
import static com.galnono.common.SystemSteps.packageName;
import static com.galnono.common.SystemSteps.partner;
import static com.galnono.common.SystemSteps.trust;
import static com.galnono.common.SystemSteps.views;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings (job 5): theme, language, icon set, config lock with PIN, my systems (edit, delete),
 * export, import and upload of the configuration, through PrefsActivity, its fragments and the
 * code that reads the settings (kiosk mode: KioskTest). This is the free version: export and
 * import are refused; upload belongs to the installer-managed (partner) build.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The Robolectric application; it is cast to IHApplication wherever a test needs its IHMain.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read when the instance is built, before the test body runs, so restoreLocale can put back
     * the locale each test started with.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        // A test that switches the language can leave another default locale behind; restoring it
        // keeps later tests in the same process from seeing translated texts.
        Locale.setDefault(locale);
    }

    // ---------------------------------------------------------------------------------------
    // One test a setting family
    // ---------------------------------------------------------------------------------------

    @Test
    public void themeAndLanguageAskForARestartAndApplyAfterIt() {
        // Null arguments open the main settings screen.
        PreferenceFragment main = fragment(open(PrefsMainFragment.class, null));
        // A single icon set is installed: there is nothing to choose
        assertNull(main.findPreference("APP_ICONSET"));

        // Picking a list value must bring up the restart dialog; its title is searched for among
        // every text in the dialog window.
        choose(main, "APP_THEME", "LIGHT");
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(app.getString(R.string.restart_required_title)));
        button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE); // OK ends the process
        choose(main, "APP_LANGUAGE", "fr");
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(app.getString(R.string.restart_required_title)));
        button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);

        // The restart runs the Application's start again
        app.onCreate();
        // After the start runs again, the resources' configuration carries the language that was
        // chosen.
        assertEquals("fr", app.getResources().getConfiguration().locale.getLanguage());
        Activity settings = open(PrefsMainFragment.class, null);
        // getThemeResId is reached through reflection; the stored LIGHT theme must map to the
        // light style.
        assertEquals(R.style.IHAppTheme_Light, (int) ReflectionHelpers.callInstanceMethod(settings, "getThemeResId"));
        // French texts: the settings, the list and its drawer
        assertEquals("Langue", fragment(settings).findPreference("APP_LANGUAGE").getTitle().toString());
        Activity list = startList();
        // The switch-all button, the drawer menu and the toolbar menu must all show the translated
        // texts.
        assertEquals("MARCHE", ((TextView) list.findViewById(R.id.btn_switch_all_on)).getText().toString());
        assertEquals("Tableau de bord", ((NavigationView) list.findViewById(R.id.navigation_view)).getMenu()
                .findItem(R.id.menu_dashboard).getTitle().toString());
        assertEquals("Tableau de bord", ((android.support.v7.widget.Toolbar) list.findViewById(R.id.my_toolbar)).getMenu()
                .findItem(R.id.menu_dashboard).getTitle().toString());
    }

    @Test
    public void configLockAsksForAPinThatThenGuardsTheSettings() throws Exception {
        // The list is started first so its drawer can be used later; starting it also goes through
        // the first-start dialogs.
        Activity list = startList();
        PreferenceFragment main = fragment(open(PrefsMainFragment.class, null));
        // The lock preference offers a choice between setting a code and locking without one.
        click(main, "LOCK_CONFIG");
        button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE); // "Set a code"
        // Two fields, a PIN and its confirmation; matching values must store the code and turn the
        // lock on.
        enterPin(ShadowDialog.getLatestDialog(), "1234", "1234");
        assertTrue(AppParameters.isConfigLocked(app));
        assertEquals("1234", AppParameters.getUnlockCode(app));

        // While locked, the settings entry in the drawer must start nothing and ask for the PIN
        // instead.
        drawer(list, R.id.menu_prefs);
        assertNull(shadowOf(list).getNextStartedActivity());
        // A wrong PIN keeps the lock, starts nothing and shows the wrong-code toast.
        enterPin(ShadowDialog.getLatestDialog(), "0000");
        assertTrue(AppParameters.isConfigLocked(app));
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(app.getString(R.string.err_wrongcode), ShadowToast.getTextOfLatestToast());

        drawer(list, R.id.menu_prefs);
        // Only the right PIN clears the lock, and only then is PrefsActivity started.
        enterPin(ShadowDialog.getLatestDialog(), "1234");
        assertFalse(AppParameters.isConfigLocked(app));
        assertEquals(PrefsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void demoWizardTakesTheTypedName() throws Exception {
        SystemSteps.openDeviceList();
        // The wizard for the Demo connector is filled with a name and moved past its last step.
        Activity wizard = SystemSteps.openWizard(IHConn_Demo.class);
        SystemSteps.type(wizard, R.id.demo_wiz_name, "Cellar");
        SystemSteps.next(wizard);
        assertTrue(wizard.isFinishing());
        // The new system's id is the DE prefix joined to the typed name, and its instance name is
        // that name.
        assertEquals("Cellar", SystemSteps.backToList("DE_Cellar").getInstanceName());
    }

    @Test
    public void mySystemsEditsAndDeletesASystem() {
        startList();
        // After the first run the Demo system is the only entry, so the whole connector list is
        // its id.
        String demoId = prefs().getString("pref_connectors", "");
        // Both systems are written straight into the preferences as inactive; addSystem marks the
        // preferences dirty so IHMain picks them up.
        addSystem("DE_Two", "Two", false);
        addSystem("DE_Three", "Three", false);
        IHMain main = ((IHApplication) app).getIHMain();

        PrefsActivity systems = open(PrefsAddConnFragment.class, null);
        PreferenceCategory list = (PreferenceCategory) fragment(systems).findPreference("prefs_connectorslist");
        // The list must hold the Demo system plus the two added ones.
        assertEquals(3, list.getPreferenceCount());
        Preference two = null;
        // Each row carries its system id in its extras under connid; the DE_Two row is found by
        // that id.
        for (int i = 0; i < list.getPreferenceCount(); i++)
            if ("DE_Two".equals(list.getPreference(i).getExtras().getString("connid"))) two = list.getPreference(i);
        // The title must start with the system name followed by an opening bracket.
        assertTrue(two.getTitle().toString(), two.getTitle().toString().startsWith("Two ("));

        // Edit: the entry opens the system's own settings
        click(fragment(systems), two);
        // The tap replaces the fragment inside the same activity, so fragment() now returns that
        // system's own screen.
        PreferenceFragment twoPrefs = fragment(systems);
        assertTrue(twoPrefs instanceof DemoPrefsFragment);
        assertEquals("DE_Two", ((DemoPrefsFragment) twoPrefs).connId);
        click(twoPrefs, "pref_activated"); // 2 active systems: within the free limit
        assertTrue(app.getSharedPreferences("DE_Two", 0).getBoolean("pref_activated", false));
        click(twoPrefs, "pref_systemname");
        EditTextPreference name = (EditTextPreference) twoPrefs.findPreference("pref_systemname");
        // The name preference's dialog is a platform AlertDialog, so its OK button is pressed
        // directly rather than through button().
        name.getEditText().setText("Cellar");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The summary must show the new name once the main looper has run.
        assertEquals("Cellar", name.getSummary());
        // A reload makes IHMain read the changed name into the connector object.
        main.performIHMainReload();
        assertEquals("Cellar", connector(main, "DE_Two").getInstanceName());

        // A third active system is over the free limit
        PreferenceFragment threePrefs = fragment(open(DemoPrefsFragment.class, system("DE_Three")));
        // Opened directly with the system bundle, as the list would pass it.
        click(threePrefs, "pref_activated");
        assertTrue(ShadowDialog.getLatestDialog() instanceof LiteVersionDialog);
        // The flag must stay at the false written by addSystem; reading it with a default of true
        // would catch a removed key.
        assertFalse(app.getSharedPreferences("DE_Three", 0).getBoolean("pref_activated", true));

        // Delete: its settings, its place in the list and its devices go
        main.performConnectorsReload(true);
        // Loading the connectors first gives DE_Two devices, so the deletion can be seen to remove
        // them.
        assertFalse(devicesOf(main, "DE_Two").isEmpty());
        PrefsActivity twoActivity = open(DemoPrefsFragment.class, system("DE_Two"));
        click(fragment(twoActivity), "deleteConnDialog");
        // The delete entry asks for confirmation in a platform AlertDialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // DE_Two must be cut from the comma-separated list, with the remaining entries kept in
        // their order.
        assertEquals(demoId + ",DE_Three", prefs().getString("pref_connectors", ""));
        // The deleted system's own preferences file must be emptied.
        assertTrue(app.getSharedPreferences("DE_Two", 0).getAll().isEmpty());
        assertNull(connector(main, "DE_Two"));
        assertTrue(devicesOf(main, "DE_Two").isEmpty());
        // The settings screen of the deleted system must close.
        assertTrue(twoActivity.isFinishing());
    }

    @Test
    public void exportIsRefusedInTheFreeVersionWhileItsRoutineWritesTheConfiguration() throws Exception {
        startList();
        String demoId = prefs().getString("pref_connectors", "");
        PrefsActivity settings = open(PrefsMainFragment.class, null);
        click(fragment(settings), "prefs_confexport");
        // The export entry must show the lite dialog and start nothing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LiteVersionDialog);
        assertNull(shadowOf(settings).getNextStartedActivity());

        // Where the code allows it (full version, storage permission granted): choose, then mail
        settings.onRequestPermissionsResult(5215, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // A granted storage permission is delivered straight to the activity, which reaches the
        // export routine that the entry refused.
        idle();
        android.app.AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, choice.getListView().getAdapter().getCount()); // main, dashboard, the Demo system, files
        shadowOf(choice).clickOnItem(3); // not the files
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The started activity is a chooser that wraps the mail intent in EXTRA_INTENT.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The attached stream is a file URI, and the exported JSON is read back from that file.
        String json = new String(Files.readAllBytes(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()),
                StandardCharsets.UTF_8);
        MultiplePreferencesObjects exported = IHUtils.createJsonMapper().readValue(json, MultiplePreferencesObjects.class);
        // The exported sets must be the main preferences as DEFAULT, the dashboard as DASH and the
        // Demo system under its id, with no files, because item 3 was chosen.
        assertEquals(new java.util.HashSet<>(Arrays.asList("DEFAULT", "DASH", demoId)), exported.prefsArray.keySet());
        assertTrue(exported.dirsArray.isEmpty());
        // The connector list itself is left out of the export.
        assertFalse(exported.prefsArray.get("DEFAULT").strArray.containsKey("pref_connectors"));

        // What the import applies gives the exported configuration back
        app.getSharedPreferences(demoId, 0).edit().putString("pref_systemname", "Changed").commit();
        // The system name and the connector list are spoiled first, so the checks below can show
        // that the import restored them.
        prefs().edit().putString("pref_connectors", "").commit();
        assertTrue(IHUtils.importConfigFromJson(app, json, true));
        // The connector list is rebuilt from the systems in the file, even though the export
        // carried no pref_connectors.
        assertEquals(demoId, prefs().getString("pref_connectors", ""));
        assertEquals(exported.prefsArray.get(demoId).strArray.get("pref_systemname"),
                app.getSharedPreferences(demoId, 0).getString("pref_systemname", null));
    }

    @Test
    public void uploadSendsTheConfigurationToTheInstallerCloudOfThePartnerBuild() throws Exception {
        // This build is not the partner build: no upload entry, and the screen refuses
        assertNull(fragment(open(PrefsMainFragment.class, null)).findPreference("prefs_confupload"));
        // Outside the partner package the upload entry is absent, and the upload activity finishes
        // during its own setup.
        assertTrue(Robolectric.buildActivity(UploadConfActivityHAPI.class).setup().get().isFinishing());

        HAPIServer hapi = new HAPIServer();
        // trust returns the Runnable that undoes it; the finally block runs that Runnable.
        Runnable distrust = trust(hapi);
        // One installer device with two customers, ids 7 and 9, and one user device.
        hapi.addDevice("INSTALLER-1", true);
        hapi.addCustomer("INSTALLER-1", 7, "Dupont");
        hapi.addCustomer("INSTALLER-1", 9, "Martin");
        hapi.addDevice("USER-2", false);
        // Switched to the partner package for the rest of the test and restored in finally.
        packageName(PARTNER_PACKAGE);
        try {
            // An installer's device of the partner build, its cloud at HAPI_HOSTNAME
            prefs().edit().putString("HAPI_HOSTNAME", hapi.hostname()).putString("APP_THEME", "LIGHT").commit();
            // The theme written just above is checked for later in the uploaded configuration.
            LicenseManager.getInstance().saveDeviceId("INSTALLER-1");
            LicenseManager.getInstance().setInstaller(true);
            // Customer 7 is stored as the current customer, so the spinner must start on that
            // customer's entry.
            IHUtils.storeCustomerId(app, 7);
            // A 2x2 PNG is written into the app's files under this name before any screen opens.
            try (FileOutputStream icon = app.openFileOutput("HAPI_appw.png", 0)) {
                javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", icon);
            }

            // partner builds the activity under the partner package name.
            PrefsActivity settings = partner(PrefsActivity.class, prefsIntent(PrefsMainFragment.class, null));
            click(fragment(settings), "prefs_confupload");
            // The upload activity is built from the intent that the settings tap started.
            UploadConfActivityHAPI upload = partner(UploadConfActivityHAPI.class, shadowOf(settings).getNextStartedActivity());
            Spinner customers = (Spinner) upload.findViewById(R.id.spinnerCustomer);
            // The customer list fills in off the main thread; it is polled up to 100 times, about
            // 50 ms apart.
            for (int i = 0; i < 100 && customers.getAdapter() == null; i++) waitABit();
            assertEquals("Dupont", customers.getSelectedItem().toString());
            // Picking the other customer brings up a confirmation dialog, answered yes below.
            customers.setSelection(1);
            idle();
            button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE); // yes, for Martin
            ((EditText) upload.findViewById(R.id.editConfName)).setText("Tablet");
            ((Button) upload.findViewById(R.id.uploadButton)).performClick();
            TextView progress = (TextView) upload.findViewById(R.id.uploadProgressText);
            // The upload button stays disabled while sending; it is polled up to 200 times, about
            // 10 s, until it is enabled again.
            for (int i = 0; i < 200 && !((Button) upload.findViewById(R.id.uploadButton)).isEnabled() ; i++) waitABit();
            assertEquals(app.getString(R.string.txt_upload_upload_ok), progress.getText().toString());
            assertEquals(1, hapi.uploads().size());
            HAPIServer.Upload sent = hapi.uploads().get(0);
            assertEquals("INSTALLER-1", sent.devId);
            assertEquals("Tablet", sent.name);
            // The customer id sent follows the spinner choice, 9, and not the stored 7.
            assertEquals("9", sent.custId);
            MultiplePreferencesObjects conf = IHUtils.createJsonMapper().readValue(sent.config, MultiplePreferencesObjects.class);
            assertEquals("LIGHT", conf.prefsArray.get("DEFAULT").strArray.get("APP_THEME"));
            // The cloud hostname must stay out of the uploaded configuration.
            assertFalse(conf.prefsArray.get("DEFAULT").strArray.containsKey("HAPI_HOSTNAME"));

            // A user's device, not an installer's: the cloud refuses
            LicenseManager.getInstance().saveDeviceId("USER-2");
            LicenseManager.getInstance().setInstaller(false);
            prefs().edit().putBoolean("LOCK_CONFIG", false).commit();
            UploadConfActivityHAPI refused = partner(UploadConfActivityHAPI.class, new Intent(app, UploadConfActivityHAPI.class));
            // The refusal comes back asynchronously, so the activity is polled until it finishes.
            for (int i = 0; i < 100 && !refused.isFinishing(); i++) waitABit();
            assertTrue(refused.isFinishing());
            assertEquals(app.getString(R.string.toast_uploadconf_notallowed), ShadowToast.getTextOfLatestToast());
            // The refused device must not add a second upload.
            assertEquals(1, hapi.uploads().size());
        } finally {
            // Runs even when an assertion fails, so the package name, the trust and the server
            // never outlive this test.
            packageName("com.galnono.common");
            distrust.run();
            hapi.stop();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Faults in the rules
    // ---------------------------------------------------------------------------------------

    @Test
    public void lockRulesRefuseWhatTheyShould() {
        Activity list = startList();
        String demoId = prefs().getString("pref_connectors", "");
        PreferenceFragment main = fragment(open(PrefsMainFragment.class, null));

        // Two different PINs: no code, no lock
        click(main, "LOCK_CONFIG");
        button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Different PIN and confirmation: the wrong-code toast appears, the lock stays off and no
        // code is stored.
        enterPin(ShadowDialog.getLatestDialog(), "1234", "4321");
        assertEquals(app.getString(R.string.err_wrongcode), ShadowToast.getTextOfLatestToast());
        assertFalse(AppParameters.isConfigLocked(app));
        assertNull(AppParameters.getUnlockCode(app));

        // Locked without a code
        click(main, "LOCK_CONFIG");
        // This time the negative button locks the configuration with no code.
        button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE); // "Lock without code"
        assertTrue(AppParameters.isConfigLocked(app));

        // My systems stays shut, a system can't be deleted, settings need the unlock box ticked
        drawer(list, R.id.menu_mysystems);
        // While locked, My systems starts nothing.
        assertNull(shadowOf(list).getNextStartedActivity());
        PreferenceFragment demo = fragment(open(DemoPrefsFragment.class, system(demoId)));
        // The delete entry on a system's screen is disabled while locked.
        assertFalse(demo.findPreference("deleteConnDialog").isEnabled());
        drawer(list, R.id.menu_prefs);
        // With no code set, the settings entry shows a dialog; OK with the unlock box left
        // unticked keeps the lock and starts nothing.
        button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppParameters.isConfigLocked(app));
        assertNull(shadowOf(list).getNextStartedActivity());
        drawer(list, R.id.menu_prefs);
        // Ticking the unlock box and then pressing OK clears the lock and opens the settings.
        Dialog locked = ShadowDialog.getLatestDialog();
        ((CheckBox) locked.findViewById(R.id.cb_unlockconfig)).setChecked(true);
        button(locked, DialogInterface.BUTTON_POSITIVE);
        assertFalse(AppParameters.isConfigLocked(app));
        assertEquals(PrefsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void importIsRefusedInTheFreeVersionAndABadFileChangesNothing() throws Exception {
        startList();
        String demoId = prefs().getString("pref_connectors", "");
        String name = app.getSharedPreferences(demoId, 0).getString("pref_systemname", null);

        // A valid export opened from a mail: the free version refuses
        String json = IHUtils.buildPrefsJson(app, Arrays.asList("DEFAULT", demoId)).replace(name, "Imported");
        // The file holds a real export of the main preferences and the Demo system, with the
        // system name swapped so that an applied import would show.
        File file = new File(app.getCacheDir(), "galnono_export.json");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/json");
        // Opened through a VIEW intent with the JSON type, as a mail attachment would open it.
        ImportConfActivity importer = Robolectric.buildActivity(ImportConfActivity.class, view).setup().get();
        Dialog lite = ShadowDialog.getLatestDialog();
        assertTrue(lite instanceof LiteVersionDialog);
        // Dismissing the lite dialog must finish the importer, and the stored name must be
        // unchanged.
        lite.dismiss();
        idle();
        assertTrue(importer.isFinishing());
        assertEquals(name, app.getSharedPreferences(demoId, 0).getString("pref_systemname", null));

        // A file that is no export: refused before anything is wiped
        assertFalse(IHUtils.importConfigFromJson(app, "{\"prefsArray\":", true));
        // Truncated JSON makes the import return false, and the connector list and the name stay
        // as they were.
        assertEquals(demoId, prefs().getString("pref_connectors", ""));
        assertEquals(name, app.getSharedPreferences(demoId, 0).getString("pref_systemname", null));

        // Files are restored inside the app's files only
        MultiplePreferencesObjects mpo = new MultiplePreferencesObjects();
        // The files carry no preferences, only two directory entries holding the same compressed
        // icon.
        File icon = new File(app.getCacheDir(), "icon.png");
        Files.write(icon.toPath(), new byte[]{1, 2, 3});
        // One directory inside the files directory, and one whose name climbs out of it.
        for (String dir : new String[]{"custom_icons", "../escaped"}) {
            FileObjects files = new FileObjects();
            files.filesArray.put("icon.png", IHUtils.compressFile(icon));
            mpo.dirsArray.put(dir, files);
        }
        // The call must succeed as a whole even though the escaping entry is not written.
        assertTrue(IHUtils.importConfig(app, mpo, false));
        assertTrue(new File(IHUtils.getAppFilesDir(app), "custom_icons/icon.png").exists());
        // Nothing may appear beside the files directory, which is where ../escaped would resolve.
        assertFalse(new File(IHUtils.getAppFilesDir(app).getParentFile(), "escaped").exists());
    }

    // ---------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------

    private SharedPreferences prefs() {
        // The default preferences, which hold the connector list and the app-wide settings.
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The launcher's list after the first run (EULA, notices, the Demo system). */
    private Activity startList() {
        // Built with ACTION_MAIN as the launcher starts it. acceptDialogs gets past the
        // first-start dialogs, and the next started activity is taken off the queue so later
        // getNextStartedActivity checks see only what each test triggers.
        Activity list = Robolectric.buildActivity(DetailedHAActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Start.acceptDialogs();
        shadowOf(list).getNextStartedActivity();
        return list;
    }

    private Intent prefsIntent(Class<?> fragment, Bundle args) {
        // PreferenceActivity's extras choose the fragment class by name and pass its arguments,
        // which may be null.
        return new Intent(app, PrefsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName())
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
    }

    /** Settings opened on one of their screens, as a header or a preference opens them. */
    private PrefsActivity open(Class<?> fragment, Bundle args) {
        PrefsActivity a = Robolectric.buildActivity(PrefsActivity.class, prefsIntent(fragment, args)).setup().get();
        // Runs anything that setup posted to the main looper before the activity is handed back.
        idle();
        return a;
    }

    private static Bundle system(String connId) {
        // The arguments of a system screen: its id under connid and the DE short name that the
        // Demo connector's screens use.
        Bundle b = new Bundle();
        b.putString("connid", connId);
        b.putString("shortname", "DE");
        return b;
    }

    private void addSystem(String id, String name, boolean activated) {
        // commit writes the values synchronously, so the reads that follow see them.
        app.getSharedPreferences(id, 0).edit().putString("pref_systemname", name).putBoolean("pref_activated", activated).commit();
        // Appends with a leading comma, so a list holding only the Demo id becomes demoId,DE_Two
        // and then demoId,DE_Two,DE_Three.
        prefs().edit().putString("pref_connectors", prefs().getString("pref_connectors", "") + "," + id).commit();
        IHMain.setPrefsDirty(true, app);
    }

    /**
     * Returns null when no loaded connector has that unique id.
     */
    private static IHConnector connector(IHMain main, String id) {
        for (IHConnector c : main.getIHConnectors())
            if (id.equals(c.getUniqueId())) return c;
        return null;
    }

    private static List<IHDevice> devicesOf(IHMain main, String id) {
        List<IHDevice> found = new ArrayList<>();
        // Iterates while holding the device list's monitor, so code that changes the list under
        // the same lock cannot do so mid-loop.
        synchronized (main.getDevices()) {
            // Devices with no connector are skipped.
            for (IHDevice d : main.getDevices())
                if (d.getConnector() != null && id.equals(d.getConnector().getUniqueId())) found.add(d);
        }
        return found;
    }

    private static PreferenceFragment fragment(Activity a) {
        // Pending transactions run first, so a fragment that a tap has just put in place is the
        // one found.
        a.getFragmentManager().executePendingTransactions();
        idle();
        // Returns the first PreferenceFragment found; the error below is thrown when the activity
        // shows none.
        for (android.app.Fragment f : a.getFragmentManager().getFragments())
            if (f instanceof PreferenceFragment) return (PreferenceFragment) f;
        throw new AssertionError("no preference screen in " + a);
    }

    private static void click(PreferenceFragment f, String key) {
        // A missing key gives a null preference, which matches no row and ends in the error below.
        click(f, f.findPreference(key));
    }

    /** A tap on the preference's row. */
    private static void click(PreferenceFragment f, Preference p) {
        PreferenceScreen screen = f.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        // Rows are compared by identity to find the preference's position, then onItemClick is
        // called with that position as a tap would call it; the view arguments are passed as null.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == p) {
                screen.onItemClick(null, null, i, 0);
                idle();
                return;
            }
        }
        // Thrown when the preference is not among this screen's rows.
        throw new AssertionError("no row for " + p);
    }

    /** Picks a value in a list preference's dialog. */
    private static void choose(PreferenceFragment f, String key, String value) {
        click(f, key);
        // findIndexOfValue turns the stored value into the position of its entry in the dialog's
        // list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(((ListPreference) f.findPreference(key)).findIndexOfValue(value));
        idle();
    }

    private static void button(Dialog d, int which) {
        ((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
        // The cast takes support AlertDialogs only, which is why the tests press the preference
        // dialogs' buttons directly.
        idle();
    }

    /** Types the PIN (and its confirmation) in a PIN dialog and presses OK. */
    private static void enterPin(Dialog d, String... pins) {
        // Every EditText in the dialog window, in view order; their count must match the number of
        // PINs given, one or two.
        List<EditText> fields = views(d.getWindow().getDecorView(), EditText.class);
        assertEquals(pins.length, fields.size());
        for (int i = 0; i < pins.length; i++) fields.get(i).setText(pins[i]);
        button(d, DialogInterface.BUTTON_POSITIVE);
    }

    private static String texts(Dialog d) {
        StringWriter w = new StringWriter();
        // Gathers every text in the dialog's views into one string that the tests search with
        // contains.
        Start.printTexts(d.getWindow().getDecorView(), new PrintWriter(w));
        return w.toString();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, posted callbacks included.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitABit() throws InterruptedException {
        idle();
        // Idles the main looper, then sleeps so background threads get time; the polling loops
        // call this between checks.
        Thread.sleep(50);
    }
}
