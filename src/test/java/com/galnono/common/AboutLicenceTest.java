/*
 * Robolectric tests that drive the launcher activity, the about screen, the coupon screen and the
 * preferences, then check dialogs, started intents, toasts and the default shared preferences.
 * Static helpers from ShortcutsTest (app, await, click, idle, main, eulaAccepted) give the
 * application, the waits and the dialog clicks; the local helpers find the changelog by its title,
 * read TextViews, pick the Demo entry in the add-system dialog and write small PNG files. Most
 * tests start with eulaAccepted, since the first test shows the launcher otherwise opens with the
 * EULA dialog.
 */
package com.galnono.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnono.common.activities.AboutActivity2;
import com.galnono.common.activities.CouponCodeActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.LiteVersionDialog;
import com.galnono.common.conf.PrefsActivity;
import com.galnono.common.conf.PrefsAddConnFragment;
import com.galnono.common.connectors.IHConn_Demo;
import com.galnono.common.license.LicenseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

import static com.galnono.common.ShortcutsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * About screens, the EULA, the changelog, the coupon (licence) screen, whose licence server
 * refuses every code, and the free version's limit dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutLicenceTest {

    @Test
    public void eulaMustBeAcceptedOnceBeforeTheAppGoesOn() throws Exception {
        // With no EULA_VERSION stored, starting the launcher activity shows the EULA alert, whose
        // negative button is the decline text; declining finishes the activity and stores nothing.
        Activity first = Robolectric.buildActivity(DetailedHAActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        AlertDialog eula = await(ShortcutsTest::shownAlert);
        assertEquals(app().getString(R.string.menu_decline), eula.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(eula, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(first.isFinishing());
        assertFalse(prefs().contains("EULA_VERSION"));

        // Asked again at the next start; accepted, it is not asked any more
        Robolectric.buildActivity(DetailedHAActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        eula = await(ShortcutsTest::shownAlert);
        click(eula, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, prefs().getInt("EULA_VERSION", 0));
        // Counts the dialogs shown so far so the loop only checks those the third start opens:
        // none may be a showing alert, so an accepted EULA is not asked again.
        int shown = ShadowDialog.getShownDialogs().size();
        Activity next = Robolectric.buildActivity(DetailedHAActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        assertFalse(next.isFinishing());
        for (Dialog d : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
            assertFalse(d instanceof AlertDialog && d.isShowing());
        }
    }

    @Test
    public void changelogIsShownOnceAfterAnUpgradeAndNotOnTheFirstStart() throws Exception {
        eulaAccepted();
        // On a first start no changelog is shown, yet the current version code is still stored as
        // IH_LAST_VERSIONCODE.
        int version = IHUtils.getVersionCode(app());
        Robolectric.buildActivity(DetailedHAActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        idle();
        assertNull(changelog());
        assertEquals(version, prefs().getInt("IH_LAST_VERSIONCODE", -1));

        // An older version was seen last
        prefs().edit().putInt("IH_LAST_VERSIONCODE", version + 1000).commit();
        Robolectric.buildActivity(DetailedHAActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The changelog is found by its title and must contain the entry text; its positive button
        // closes it and stores the current version code again.
        AlertDialog log = await(AboutLicenceTest::changelog);
        assertTrue(message(log), message(log).contains("Grouped device list"));
        click(log, DialogInterface.BUTTON_POSITIVE);
        assertFalse(log.isShowing());
        assertEquals(version, prefs().getInt("IH_LAST_VERSIONCODE", -1));
        // A fourth start, with the stored version equal to the current one, opens no dialog at
        // all.
        int before = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(DetailedHAActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        idle();
        assertEquals(before, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void installerAboutShowsContactVersionChangelogLibrariesAndLicence() throws Exception {
        // An installer's configuration: its contact and logos, as the installer cloud stores them
        prefs().edit().putString("HAPI_COMP_NAME", "Home Installer Ltd").putString("HAPI_COMP_EMAIL", "help@installer.example")
                .putString("HAPI_COMP_PHONE", "+33 1 23 45 67 89").commit();
        // Creates the two logo files in the app's private storage, as the installer configuration
        // holds them.
        writePng("HAPI_aboutd.png");
        writePng("HAPI_appd.png");
        Activity about = Robolectric.buildActivity(AboutActivity2.class).setup().get();
        assertEquals("Home Installer Ltd", text(about, R.id.txt_about_installername));
        assertEquals("+33 1 23 45 67 89", text(about, R.id.txt_about_installerphone));
        assertEquals(IHUtils.getVersionName(app()), text(about, R.id.app_version_text));
        // No configuration name is stored, so its label shows the unknown string.
        assertEquals(app().getString(R.string.unknown), text(about, R.id.confname));

        about.findViewById(R.id.button_viewChangeLog).performClick();
        assertNotNull(await(AboutLicenceTest::changelog));

        about.findViewById(R.id.button_dependencies).performClick();
        AlertDialog deps = await(ShortcutsTest::shownAlert);
        ListView list = deps.getListView();
        String[] names = about.getResources().getStringArray(R.array.dep_name);
        assertEquals(names.length, list.getAdapter().getCount());
        // Clicking the second library (position 1) must open the URL at the same index of dep_url,
        // so dep_name and dep_url must stay in the same order.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idle();
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(about.getResources().getStringArray(R.array.dep_url)[1], web.getDataString());

        about.findViewById(R.id.button_license).performClick();
        AlertDialog eula = await(ShortcutsTest::shownAlert);
        // Opened from About, the licence dialog hides its accept button, and closing it must not
        // write EULA_VERSION.
        assertEquals(View.GONE, eula.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        click(eula, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(eula.isShowing());
        assertFalse(prefs().contains("EULA_VERSION"));

        about.findViewById(R.id.button_contactus).performClick();
        // The contact button starts an intent that wraps the mail intent in EXTRA_INTENT; its
        // recipient is the HAPI_COMP_EMAIL value.
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"help@installer.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void aCouponCodeIsCheckedAndRefusedAndNothingUnlocks() throws Exception {
        eulaAccepted();
        ActivityController<CouponCodeActivity> c = Robolectric.buildActivity(CouponCodeActivity.class).setup();
        CouponCodeActivity coupon = c.get();
        // An empty code is refused at once with the err_entercode toast, and no account picker
        // starts.
        coupon.findViewById(R.id.button_submit).performClick();
        assertEquals(app().getString(R.string.err_entercode), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(coupon).getNextStartedActivityForResult());

        ((EditText) coupon.findViewById(R.id.edit_coupon)).setText("PRO-1234-ABCD");
        coupon.findViewById(R.id.button_submit).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(coupon).getNextStartedActivityForResult();
        // A code starts the account picker with request code 193; the test answers with an account
        // name under authAccount, as the picker returns it.
        assertEquals(193, picker.requestCode);
        shadowOf(coupon).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", "user@example.com"));

        // The lambda gives null until the latest toast is code_invalid, so the wait lasts until
        // the refusal has been reported.
        await(() -> app().getString(R.string.code_invalid).equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        assertFalse(coupon.isFinishing());
        // After the refusal the licence stays free: no kiosk mode, status FREE_MAX_CONNECTORS and
        // no L_CODE saved.
        assertFalse(LicenseManager.getInstance().checkLicense());
        assertFalse(LicenseManager.getInstance().isKioskModeAvailable());
        assertEquals(LicenseManager.FREE_MAX_CONNECTORS, LicenseManager.getInstance().getLicenseStatus());
        assertNull(prefs().getString("L_CODE", null));
    }

    @Test
    public void aThirdSystemOpensTheFreeVersionDialog() throws Exception {
        eulaAccepted();
        Intent intent = new Intent(app(), PrefsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PrefsAddConnFragment.class.getName());
        Activity prefsScreen = Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
        // The preferences screen starts with the default Demo system; the test waits until exactly
        // one connector is active.
        await(() -> main().getActiveConnectorsCount() == 1 ? true : null);

        // One system (the Demo): a second one may be added, its wizard opens
        addSystem(prefsScreen);
        // Below the limit, choosing Demo starts that connector's wizard activity directly.
        assertEquals(IHConn_Demo.CONN_WIZARD.getName(), shadowOf(prefsScreen).getNextStartedActivity().getComponent().getClassName());

        // With two, the third is refused
        IHUtils.ensureDefaultConnector(app(), true);
        // ensureDefaultConnector stored a second system, and the reload makes it active, so two
        // are active and the free limit is reached.
        main().performIHMainReload();
        assertEquals(2, main().getActiveConnectorsCount());
        addSystem(prefsScreen);
        // At the limit no wizard starts; the free-version dialog explains the system count, and
        // its positive button opens a market: link.
        assertNull(shadowOf(prefsScreen).getNextStartedActivity());
        LiteVersionDialog lite = (LiteVersionDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.liteversion_nbconn), text(lite, R.id.textView));
        click(lite, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
    }

    @Test
    public void aThirdConfiguredSystemIsNotLoadedAndTheListSaysWhy() throws Exception {
        eulaAccepted();
        // Two calls on top of the default give three ids in pref_connectors, one more than the
        // free version loads.
        IHUtils.ensureDefaultConnector(app(), true);
        IHUtils.ensureDefaultConnector(app(), true);
        assertEquals(3, prefs().getString("pref_connectors", "").split(",").length);
        Robolectric.buildActivity(DetailedHAActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The list start shows the free-version dialog, and only two of the three systems become
        // active.
        Dialog lite = await(() -> ShadowDialog.getLatestDialog() instanceof LiteVersionDialog ? ShadowDialog.getLatestDialog() : null);
        assertTrue(lite.isShowing());
        assertEquals(2, main().getActiveConnectorsCount());
    }

    // ---- helpers

    private static void addSystem(Activity prefsScreen) throws Exception {
        // Finds the PrefsAddConnFragment among the screen's fragments; if it is missing, f stays
        // null and the next line throws.
        PreferenceFragment f = null;
        for (Fragment each : prefsScreen.getFragmentManager().getFragments()) {
            if (each instanceof PrefsAddConnFragment) f = (PreferenceFragment) each;
        }
        Preference add = f.findPreference("prefs_addconnector");
        // Calls the preference's click listener directly, which opens the dialog of system types.
        add.getOnPreferenceClickListener().onPreferenceClick(add);
        AlertDialog types = await(ShortcutsTest::shownAlert);
        ListView list = types.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The type dialog's adapter items are connector classes; the Demo row is clicked at
            // its position, and the test fails if no row holds that class.
            if (adapter.getItem(i) == IHConn_Demo.class) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        fail("Demo is not offered");
    }

    private static AlertDialog changelog() {
        // The changelog alert is titled with the app name and the version name; only a dialog that
        // is still showing with that title counts, else null.
        String title = app().getString(R.string.app_name) + " " + IHUtils.getVersionName(app());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Uses the appcompat alert title id, so dialogs without that view give null and are
            // skipped.
            TextView t = (TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            if (d.isShowing() && t != null && title.equals(t.getText().toString())) return (AlertDialog) d;
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static void writePng(String name) throws Exception {
        try (OutputStream out = app().openFileOutput(name, 0)) {
            // A blank 4x4 RGB image written as PNG through ImageIO; mode 0 is
            // Context.MODE_PRIVATE.
            javax.imageio.ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
        }
    }
}
