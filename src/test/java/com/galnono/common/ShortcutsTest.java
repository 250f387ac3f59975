/*
 * Checks home-screen shortcuts end to end under Robolectric. A picker activity started with
 * ACTION_CREATE_SHORTCUT shows a list dialog, the chosen entry's result carries the shortcut
 * intent, and ExecuteShortcutActivity is then built from that intent. Work done off the main
 * thread is waited on by await, which idles the main looper and polls until a value appears. The
 * action service is run by calling its onHandleIntent through reflection, and the toast requests
 * it makes are collected from the application's queue of started services. Each test begins with
 * the EULA stored as accepted.
 */
package com.galnono.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galnono.common.activities.CreateCameraShortcutActivity;
import com.galnono.common.activities.CreateDashPageShortcutActivity;
import com.galnono.common.activities.CreateSceneShortcutActivity;
import com.galnono.common.activities.CreateVoiceShortcutActivity;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.ExecuteShortcutActivity;
import com.galnono.common.api.IHActionService;
import com.galnono.common.api.IHToastService;
import com.galnono.common.camera.CameraActivity;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.IHDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home-screen shortcuts: the launcher's CREATE_SHORTCUT pickers build the shortcut, the launcher
 * later starts it and ExecuteShortcutActivity runs it (scene through IHActionService, camera,
 * dashboard page, voice). The Demo system gives the scenes and cameras.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {

    @org.junit.Before
    public void eulaAlreadyAccepted() {
        // Runs before each test, so the stored EULA version is in place before any activity is
        // built.
        eulaAccepted();
    }

    @Test
    public void sceneShortcutRunsTheSceneThroughTheActionService() throws Exception {
        Intent shortcut = pickShortcut(CreateSceneShortcutActivity.class, "Water the garden");
        // Scene shortcuts carry the type LAUNCH_SCENE.
        assertEquals("LAUNCH_SCENE", shortcut.getStringExtra("TYPE"));

        Robolectric.buildActivity(ExecuteShortcutActivity.class, shortcut).setup();
        // Running the shortcut starts the action service rather than the scene itself; await polls
        // until that start has been queued.
        Intent service = await(() -> nextService(IHActionService.class));
        assertEquals(IHActionService.ACTION_LAUNCHSCENE, service.getAction());
        // The device id extra must resolve back to the scene that was picked.
        IHDevice scene = main().findDeviceFromUniqueID(service.getStringExtra(IHActionService.EXTRA_DEVICE_ID));
        assertEquals("Water the garden", scene.getName());

        // The system runs the service: it reports the scene it launches
        List<String> toasts = runActionService(service);
        // Two toast requests are expected: the fixed scene message first, then one that names the
        // scene.
        assertEquals(2, toasts.size());
        assertEquals(app().getString(R.string.toast_scene, "Water the garden"), toasts.get(0));
        assertTrue(toasts.get(1), toasts.get(1).contains("Water the garden"));
    }

    @Test
    public void cameraShortcutOpensTheCamera() throws Exception {
        Intent shortcut = pickShortcut(CreateCameraShortcutActivity.class, "Garden camera");
        // Started later, after the systems changed: the shortcut waits for their reload
        IHMain.setPrefsDirty(true, app());
        Activity exec = Robolectric.buildActivity(ExecuteShortcutActivity.class, shortcut).setup().get();
        // The camera opens only after the reload ends, so the started activity is polled for.
        Intent camera = await(() -> shadowOf(exec).getNextStartedActivity());
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("Garden camera", camera.getStringExtra("camera_title"));
        assertTrue(exec.isFinishing());
    }

    @Test
    public void dashPageShortcutOpensThatPage() throws Exception {
        // The dashboard stores its pages when it is left
        Robolectric.buildActivity(DashboardActivity.class).setup().pause();
        // The name of the first stored page is the entry picked from the list.
        String pageName = new org.json.JSONArray(app().getSharedPreferences("DASH", 0).getString("DASH_DEFS", "[]"))
                .getJSONObject(0).getString("name");

        Intent shortcut = pickShortcut(CreateDashPageShortcutActivity.class, pageName);
        Activity exec = Robolectric.buildActivity(ExecuteShortcutActivity.class, shortcut).setup().get();
        Intent dash = await(() -> shadowOf(exec).getNextStartedActivity());
        assertEquals(DashboardActivity.class.getName(), dash.getComponent().getClassName());
        // The page id put into the shortcut reaches the dashboard as page_id.
        assertEquals(shortcut.getStringExtra("PAGE_ID"), dash.getStringExtra("page_id"));
    }

    @Test
    public void voiceShortcutAsksForACommandAndRunsIt() throws Exception {
        ActivityController<CreateVoiceShortcutActivity> create = Robolectric.buildActivity(CreateVoiceShortcutActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup();
        // The voice picker shows no list: it sets its result during setup.
        assertEquals(Activity.RESULT_OK, shadowOf(create.get()).getResultCode());
        Intent shortcut = shadowOf(create.get()).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

        Activity exec = Robolectric.buildActivity(ExecuteShortcutActivity.class, shortcut).setup().get();
        // First use: the explanation, then the system's recogniser
        AlertDialog intro = await(ShortcutsTest::shownAlert);
        // The neutral button moves on to the speech recogniser, which is started for a result.
        click(intro, DialogInterface.BUTTON_NEUTRAL);
        org.robolectric.shadows.ShadowActivity.IntentForResult reco = shadowOf(exec).getNextStartedActivityForResult();
        assertEquals(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH, reco.intent.getAction());

        // Delivers a recognised phrase as the recogniser's result; the command must switch the
        // lights on and finish the activity.
        shadowOf(exec).receiveResult(reco.intent, Activity.RESULT_OK, recognised("turn on garden lights"));
        assertTrue(((com.galnono.common.devices.DevSwitch) device("Garden lights")).getStatus());
        assertTrue(exec.isFinishing());
        // The command ran once: one toast, one report to Tasker
        assertEquals(1, org.robolectric.shadows.ShadowToast.shownToastCount());
        // Exactly one broadcast must be queued by the application.
        assertEquals(1, shadowOf(app()).getBroadcastIntents().size());
    }

    // ---- rules and error paths

    @Test
    public void actionServiceLoadsTheSystemsWhenTheAppIsNotRunning() throws Exception {
        // Nothing loaded yet (e.g. Tasker or an NFC tag wakes the app)
        assertTrue(main().getDevices().isEmpty());
        // The intent is built by hand with no shortcut, so the service must load the systems
        // itself before it can find the id that the Demo system gives to its Good night scene.
        List<String> toasts = runActionService(new Intent(app(), IHActionService.class)
                .setAction(IHActionService.ACTION_LAUNCHSCENE).putExtra(IHActionService.EXTRA_DEVICE_ID, "DE_MO_D_22"));
        assertEquals(app().getString(R.string.toast_scene, "Good night"), toasts.get(0));
    }

    @Test
    public void sceneConfirmationRunsNothingOnNo() throws Exception {
        // Scene confirmation is turned on before the shortcut is made.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("CONFIRM_SCENE", true).commit();
        Intent shortcut = pickShortcut(CreateSceneShortcutActivity.class, "All off");
        // Support AlertDialogs shown so far are counted, so the check below counts only this run's
        // dialog.
        int before = countShown();
        Activity exec = Robolectric.buildActivity(ExecuteShortcutActivity.class, shortcut).setup().get();

        AlertDialog confirm = await(ShortcutsTest::shownAlert);
        // The confirmation uses the message without the scene name.
        assertEquals(app().getString(R.string.msg_confirmscene_message_noname), message(confirm));
        click(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(exec.isFinishing());
        // Declining must start no action service.
        assertNull(nextService(IHActionService.class));
        // Only one confirmation, even though both refresh callbacks run the shortcut
        assertEquals(before + 1, countShown());
    }

    @Test
    public void shortcutsWithoutTheirTargetStartNothing() throws Exception {
        // Building the list and accepting its dialogs loads the Demo devices.
        Robolectric.buildActivity(DetailedHAActivity.class).setup();
        Start.acceptDialogs();
        IHDevice scene = device("Wake up");

        // A camera shortcut whose id names a scene, and one with no type at all
        Intent wrongCam = new Intent(app(), ExecuteShortcutActivity.class).putExtra("TYPE", "LAUNCH_CAMERA").putExtra("CAM_ID", scene.getUniqueId());
        // A camera shortcut pointed at a scene's id.
        Activity a = Robolectric.buildActivity(ExecuteShortcutActivity.class, wrongCam).setup().get();
        await(() -> a.isFinishing() ? a : null); // once its reload of the systems has ended
        // Nothing is started, because a scene is not opened as a camera.
        assertNull(shadowOf(a).getNextStartedActivity());

        // A shortcut with no TYPE extra at all.
        Intent noType = new Intent(app(), ExecuteShortcutActivity.class).putExtra("SCENE_ID", scene.getUniqueId());
        Activity b = Robolectric.buildActivity(ExecuteShortcutActivity.class, noType).setup().get();
        await(() -> b.isFinishing() ? b : null);
        // The missing type is reported in this literal toast.
        assertEquals("Error : no associated shortcutType", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // An unknown scene id: the action service says the scene failed
        List<String> toasts = runActionService(new Intent(app(), IHActionService.class)
                .setAction(IHActionService.ACTION_LAUNCHSCENE).putExtra(IHActionService.EXTRA_DEVICE_ID, "DE_nothing"));
        // The only toast is the failure message with an empty name.
        assertEquals(java.util.Collections.singletonList(app().getString(R.string.toast_scene_ko, "")), toasts);
    }

    @Test
    public void lockedConfigurationRefusesShortcuts() throws Exception {
        // The lock is turned on before any picker opens.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("LOCK_CONFIG", true).commit();
        Activity voice = Robolectric.buildActivity(CreateVoiceShortcutActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        // Both pickers must finish at once with RESULT_CANCELED; the voice picker also shows the
        // locked-configuration toast.
        assertTrue(voice.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(voice).getResultCode());
        assertEquals(app().getString(R.string.err_lockedconf), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        Activity scene = Robolectric.buildActivity(CreateSceneShortcutActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        assertTrue(scene.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scene).getResultCode());
    }

    @Test
    public void pickersSayWhenThereIsNothingToPick() throws Exception {
        // No dashboard page stored yet
        Activity page = Robolectric.buildActivity(CreateDashPageShortcutActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        // With no DASH_DEFS stored, a dialog says that no page was found.
        AlertDialog none = await(ShortcutsTest::shownAlert);
        assertEquals(app().getString(R.string.msg_nodashpagefound), message(none));
        // Its negative button cancels the picker.
        click(none, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
    }

    // ---- helpers (also used by the other tests of job 7)

    /** Starts a CREATE_SHORTCUT picker as the launcher does, picks the named entry, returns the shortcut's intent. */
    static Intent pickShortcut(Class<? extends Activity> picker, String name) throws Exception {
        // Started with ACTION_CREATE_SHORTCUT as a launcher would start it.
        Activity activity = Robolectric.buildActivity(picker, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        AlertDialog dialog = await(ShortcutsTest::shownAlert);
        clickItem(dialog.getListView(), name);
        idle();
        // The result must hold the name, an icon resource and an intent aimed at
        // ExecuteShortcutActivity, and the picker must finish.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(name, result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull(result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ExecuteShortcutActivity.class.getName(), shortcut.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return shortcut;
    }

    /** The EULA was accepted at an earlier start (its own dialog is tested in AboutLicenceTest). */
    static void eulaAccepted() {
        // Version 1 is stored as the accepted one; commit makes it readable before any activity
        // starts.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("EULA_VERSION", 1).commit();
    }

    static void clickItem(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches on the item's string form, so items that are not strings match through their
            // toString.
            if (text.equals(String.valueOf(adapter.getItem(i)))) {
                // performItemClick with a freshly built row view runs the list's click listener as
                // a tap would.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        fail("No entry " + text);
    }

    /** Runs IHActionService's work as the system's worker thread would; returns the toasts it asks for. */
    static List<String> runActionService(Intent intent) throws Exception {
        // create runs the service's onCreate. onHandleIntent is not public, so it is called
        // through reflection on the test thread instead of on a worker.
        IHActionService service = Robolectric.buildService(IHActionService.class, intent).create().get();
        java.lang.reflect.Method handle = IHActionService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        List<String> toasts = new ArrayList<>();
        Intent next;
        // Drains every queued service start; starts that are not toasts are dropped and can't be
        // read afterwards.
        while ((next = shadowOf(app()).getNextStartedService()) != null) {
            if (IHToastService.ACTION_TOAST.equals(next.getAction())) toasts.add(next.getStringExtra(IHToastService.EXTRA_MESSAGE));
        }
        return toasts;
    }

    static Intent recognised(String... phrases) {
        // Builds the extras a recogniser returns, with the phrases as EXTRA_RESULTS.
        return new Intent().putStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(java.util.Arrays.asList(phrases)));
    }

    static Intent nextService(Class<?> cls) {
        ShadowApplication shadow = shadowOf(app());
        Intent next;
        // Consumes queued starts until one for that class is found; the starts passed over are
        // lost, and null is returned when none matches.
        while ((next = shadow.getNextStartedService()) != null) {
            if (next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) return next;
        }
        return null;
    }

    static IHApplication app() {
        return (IHApplication) RuntimeEnvironment.getApplication();
    }

    static IHMain main() {
        return app().getIHMain();
    }

    static IHDevice device(String name) {
        // Iterates over a copy, so a reload that changes the device list cannot disturb the loop.
        for (IHDevice d : new ArrayList<>(main().getDevices())) {
            if (name.equals(d.getName())) return d;
        }
        fail("No device " + name);
        // fail throws, so this return is never reached.
        return null;
    }

    /** The last support AlertDialog still showing (a wait dialog may be shown after it). */
    static AlertDialog shownAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the newest shown dialog backwards, skipping dialogs no longer showing and
        // other dialog types, so a wait dialog shown later does not hide the alert.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) return (AlertDialog) shown.get(i);
        }
        // Null lets await go on polling.
        return null;
    }

    static String message(Dialog d) {
        // Reads the text of the dialog's platform message view.
        return ((android.widget.TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Clicks a dialog button; the dialog hands the click on through its handler. */
    static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    static int countShown() {
        int n = 0;
        // Counts every support AlertDialog ever shown, whether still showing or not.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof AlertDialog) n++;
        return n;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the background reloads and the main looper run until the value is there (at most ~10 s). */
    static <T> T await(Callable<T> value) throws Exception {
        // 200 rounds of idle plus a 50 ms sleep make the roughly 10 s limit.
        for (int i = 0; i < 200; i++) {
            idle();
            T v = value.call();
            // The first non-null value ends the wait.
            if (v != null) return v;
            Thread.sleep(50);
        }
        // fail throws; the null return below is only there because the method must return a value.
        fail("Timed out");
        return null;
    }
}
