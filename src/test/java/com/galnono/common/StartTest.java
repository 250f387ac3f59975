/*
 * Three tests build the launcher DetailedHAActivity and clear its first-run dialogs with
 * Start.acceptDialogs. The first checks the stored connector preference and the shown texts, then
 * advances time until those texts change. The other two tap drawer and toolbar menu items and
 * build the activity each one started. Screen text is read through Start.printTexts after idling
 * the main looper.
 */
package com.galnono.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.galnono.common.activities.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start: Application, first run, then the launcher's list of the Demo system's devices, kept live. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheDemoSystemAndItsChangingValues() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Confirms the manifest's launcher is this class before building it directly, so a changed
        // launcher fails here with a clear message.
        assertEquals(DetailedHAActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(DetailedHAActivity.class, launch).setup().get();
        Start.acceptDialogs();

        // The empty default makes contains false when the preference is unset, failing the
        // assertion instead of throwing.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_connectors", "").contains("DE_"));
        String before = texts(activity);
        // The whole text dump is the failure message, so a failed check shows what the screen
        // held.
        assertTrue(before, before.contains("Outdoor temperature"));
        assertTrue(before, before.contains("°C"));

        // The Demo system's refresh runs every 4 s on a background task.
        String after = before;
        // Up to 20 rounds of 2 simulated seconds, 40 s in all, which covers ten 4 s refreshes; the
        // real 100 ms sleep gives background threads time, since idleFor only moves the main
        // looper's clock.
        for (int i = 0; i < 20 && after.equals(before); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Thread.sleep(100);
            after = texts(activity);
        }
        assertNotEquals(before, after);
    }

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        // A plain MAIN intent is used here rather than the package's launch intent.
        Activity list = Robolectric.buildActivity(DetailedHAActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Start.acceptDialogs();
        android.view.Menu drawer = ((android.support.design.widget.NavigationView) list.findViewById(R.id.navigation_view)).getMenu();
        int[] entries = {R.id.menu_prefs, R.id.menu_mysystems, R.id.menu_pairdevice, R.id.menu_unpairdevice,
                R.id.menu_about, R.id.menu_dashboard};
        for (int entry : entries) {
            // performIdentifierAction returns true only when the item exists and a handler
            // consumed it.
            assertTrue(drawer.performIdentifierAction(entry, 0));
            // Each call removes the intent from the started queue, so each entry is checked
            // against only the activity it started; the entry's resource name is the failure
            // message.
            Intent next = shadowOf(list).getNextStartedActivity();
            assertNotNull(list.getResources().getResourceEntryName(entry), next);
            Activity screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // A screen that finishes during setup, closing itself at once, fails here.
            assertFalse(next.getComponent().getClassName(), screen.isFinishing());
            // Only for unpair, the started screen's action bar title must equal the drawer item's
            // title; the cast requires an AppCompatActivity.
            if (entry == R.id.menu_unpairdevice)
                assertEquals(drawer.findItem(entry).getTitle(),
                        ((android.support.v7.app.AppCompatActivity) screen).getSupportActionBar().getTitle());
        }
    }

    @Test
    public void toolbarDashboardOpensTheDashboard() {
        Activity list = Robolectric.buildActivity(DetailedHAActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Start.acceptDialogs();
        android.view.Menu toolbar = ((android.support.v7.widget.Toolbar) list.findViewById(R.id.my_toolbar)).getMenu();
        // isVisible reads the menu item's state, so an item hidden from the toolbar fails before
        // it is tapped.
        assertTrue(toolbar.findItem(R.id.menu_dashboard).isVisible());
        assertTrue(toolbar.performIdentifierAction(R.id.menu_dashboard, 0));
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        // The list closes itself when it opens the dashboard instead of staying underneath.
        assertTrue(list.isFinishing());
    }

    private static String texts(Activity activity) {
        // Idles first so UI updates posted from background work are applied before the texts are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        StringWriter w = new StringWriter();
        Start.printTexts(activity.getWindow().getDecorView(), new PrintWriter(w));
        return w.toString();
    }
}
