/*
 * Exercises the speech menu, learned voice phrases and NFC tags against a running
 * DetailedHAActivity. setUp registers a speech recogniser so that the list offers the speech menu,
 * and startList opens the list, waits for devices and accepts the startup dialogs. The voice tests
 * take the recogniser's activity-for-result request and answer it with a list of phrases, then
 * read device states, toasts, preferences and broadcasts. The NFC tests run under NfcPhone so the
 * NFC feature is present, write a tag through NfcWriteActivity into a FakeTag, and deliver tag
 * intents whose payload is an action kind, a colon and a unique id.
 */
package com.galnono.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;

import com.galnono.common.activities.ExecuteShortcutActivity;
import com.galnono.common.devices.DevLock;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.groups.IHGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.galnono.common.ShortcutsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Voice commands (VoiceRecoManager: the recogniser's phrases -> a Demo device or scene -> its
 * action) and NFC tags (NfcWriteActivity writes application/com.ih.nfc, DetailedHAActivity reads
 * it and IHMain.launchNfcAction runs it).
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceNfcTest {

    @Before
    public void setUp() {
        eulaAccepted();
        // A speech recogniser is installed: the list offers the speech menu
        ResolveInfo reco = new ResolveInfo();
        reco.activityInfo = new ActivityInfo();
        reco.activityInfo.packageName = "com.google.android.voicesearch";
        reco.activityInfo.name = "RecognitionActivity";
        // The package manager now answers the recogniser intent with this entry, so the app finds
        // a recogniser installed.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), reco);
    }

    @Test
    public void speechMenuRunsTheFirstPhraseThatNamesADevice() throws Exception {
        DetailedHAActivity list = startList();
        assertTrue(menu(list).findItem(R.id.menu_speech).isVisible());
        clickMenu(list, R.id.menu_speech);
        // The first use shows an intro dialog; its neutral button goes on to start the recogniser
        // for a result.
        click(await(ShortcutsTest::shownAlert), DialogInterface.BUTTON_NEUTRAL);
        ShadowActivity.IntentForResult reco = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, reco.intent.getAction());

        DevShutter bedroom = (DevShutter) device("Bedroom shutter");
        DevShutter desk = (DevShutter) device("Desk shutter");
        Integer deskBefore = desk.getPosition();
        // Phrases are tried in order: 'bed room' names no device, 'open bedroom shutter' does and
        // runs, and the third phrase about the desk shutter is never acted on.
        shadowOf(list).receiveResult(reco.intent, Activity.RESULT_OK,
                recognised("open bed room shutter", "open bedroom shutter", "close desk shutter"));
        // Opening sets the shutter to position 100, while the desk shutter keeps its old position.
        assertEquals(Integer.valueOf(100), bedroom.getPosition());
        assertEquals(deskBefore, desk.getPosition());
        assertEquals(app().getString(R.string.toast_shutter_opening, "Bedroom shutter"), ShadowToast.getTextOfLatestToast());
        // getCurPopups counts open popups; zero shows the speech flow closed everything it opened.
        assertEquals(0, list.getCurPopups());

        // The intro is shown once; the next time the recogniser starts at once
        clickMenu(list, R.id.menu_speech);
        // No intro this time: the menu goes straight to the recogniser.
        reco = shadowOf(list).getNextStartedActivityForResult();
        assertNotNull(reco);
        shadowOf(list).receiveResult(reco.intent, Activity.RESULT_OK, recognised("open front door lock"));
        // 'open' on a lock leaves its status false, as 'turn off' does for a switch.
        assertFalse(((DevLock) device("Front door lock")).getStatus());
        shadowOf(list).receiveResult(reco.intent, Activity.RESULT_OK, recognised("turn off garden lights"));
        assertFalse(((DevSwitch) device("Garden lights")).getStatus());
    }

    @Test
    public void aLearnedPhraseLaunchesItsScene() throws Exception {
        DetailedHAActivity list = startList();
        IHDevice scene = device("Good night");
        // The device menu's "customise voice" entry
        VoiceRecoManager.showCustomizeVoiceDialog(list, scene);
        click(await(ShortcutsTest::shownAlert), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult reco = shadowOf(list).getNextStartedActivityForResult();
        // The learning request is told apart by this request code.
        assertEquals(3965, reco.requestCode);
        shadowOf(list).receiveResult(reco.intent, Activity.RESULT_OK, recognised("lights out", "light sound"));

        // The recognised phrases are offered as a list; picking one stores it for the scene.
        AlertDialog terms = await(ShortcutsTest::shownAlert);
        clickItem(terms.getListView(), "lights out");
        idle();
        // Stored under EXTRA_VOICE_RECO_ plus the phrase, mapping to the scene's unique id.
        assertEquals(scene.getUniqueId(),
                PreferenceManager.getDefaultSharedPreferences(app()).getString("EXTRA_VOICE_RECO_lights out", null));
        // Every popup of the learning was closed again
        assertEquals(0, list.getCurPopups());

        // runCommandText returns the toast text; 'Lights Out' matches the stored 'lights out', so
        // the lookup here ignores case.
        assertEquals(app().getString(R.string.toast_scene, "Good night"),
                VoiceRecoManager.runCommandText(list, "Lights Out", false));
    }

    @Test
    public void unrecognisedSpeechIsReportedToUserAndTasker() throws Exception {
        DetailedHAActivity list = startList();
        // This preference is set false before the menu is used; the recogniser request is then
        // read at once.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("SPEECH_COMMAND_POPUP", false).commit();
        clickMenu(list, R.id.menu_speech);
        ShadowActivity.IntentForResult reco = shadowOf(list).getNextStartedActivityForResult();
        shadowOf(list).receiveResult(reco.intent, Activity.RESULT_OK, recognised("make coffee"));
        // The toast is speech_notfound followed by a space, a colon, a line break and the phrase
        // in single quotes.
        assertEquals(app().getString(R.string.speech_notfound) + " :\n'make coffee'", ShadowToast.getTextOfLatestToast());
        // The last broadcast is a Tasker task intent: action1 sets %GALNONO_ERROR to TRUE, and
        // action2 carries the same text as the toast.
        Intent tasker = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals("net.dinglisch.android.tasker.ACTION_TASK", tasker.getAction());
        assertEquals("%GALNONO_ERROR", tasker.getBundleExtra("action1").getString("arg:1"));
        assertEquals("TRUE", tasker.getBundleExtra("action1").getString("arg:2"));
        assertEquals(ShadowToast.getTextOfLatestToast(), tasker.getBundleExtra("action2").getString("arg:2"));

        // The recogniser gives up: nothing runs, the popup count goes back
        clickMenu(list, R.id.menu_speech);
        reco = shadowOf(list).getNextStartedActivityForResult();
        // A cancelled result with no data: only speech_notfound is shown, with no phrase.
        shadowOf(list).receiveResult(reco.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app().getString(R.string.speech_notfound), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getCurPopups());
        // Phrases that name no device of their kind do nothing
        assertNull(VoiceRecoManager.runCommandText(list, "turn on bedroom shutter", false));
        assertNull(VoiceRecoManager.runCommandText(list, "watch good night", false));
    }

    /** A phone with NFC hardware. */
    public static class NfcPhone extends com.galnono.common.common.IHApplication {
        @Override
        public void onCreate() {
            // The feature is set before super.onCreate(), so it is already present while the
            // application starts.
            shadowOf(getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
            super.onCreate();
        }
    }

    @Test
    @org.robolectric.annotation.Config(application = NfcPhone.class)
    public void aWrittenGroupTagOpensThatGroup() throws Exception {
        DetailedHAActivity list = startList();
        ViewPager pager = (ViewPager) list.findViewById(R.id.pager);
        // Page 2 is made current, and the group at position 2 is the one the menu writes a tag
        // for.
        pager.setCurrentItem(2);
        IHGroup group = main().findGroupFromPosition(2);
        clickMenu(list, R.id.menu_nfcgroup);
        Intent write = shadowOf(list).getNextStartedActivity();
        assertEquals(NfcWriteActivity.class.getName(), write.getComponent().getClassName());

        ActivityController<NfcWriteActivity> writer = Robolectric.buildActivity(NfcWriteActivity.class, write).setup();
        // While the writer is resumed it holds NFC foreground dispatch, so discovered tags come to
        // it.
        assertSame(writer.get(), shadowOf(NfcAdapter.getDefaultAdapter(app())).getEnabledActivity());
        // true makes the tag writable; whatever message is written lands in tag.written.
        FakeTag tag = new FakeTag(true);
        writer.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag.tag));
        assertEquals(app().getString(R.string.nfc_tagwritten), ShadowToast.getTextOfLatestToast());
        assertTrue(writer.get().isFinishing());
        NdefRecord record = tag.written.getRecords()[0];
        assertEquals("application/com.ih.nfc", record.toMimeType());
        // Group tags carry kind 3, a colon and the group's unique id, as UTF-8 text.
        assertEquals("3:" + group.getUniqueId(), new String(record.getPayload(), StandardCharsets.UTF_8));

        // The system opens the list for the tag's type
        Intent read = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("application/com.ih.nfc")
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{tag.written});
        // A list started from this intent reads the message and moves its pager to the group's
        // page 2.
        DetailedHAActivity opened = Robolectric.buildActivity(DetailedHAActivity.class, read).setup().get();
        ViewPager openedPager = (ViewPager) opened.findViewById(R.id.pager);
        await(() -> openedPager.getCurrentItem() == 2 ? true : null);
    }

    @Test
    @org.robolectric.annotation.Config(application = NfcPhone.class)
    public void sceneAndCameraTagsRunLikeShortcuts() throws Exception {
        DetailedHAActivity list = startList();
        IHDevice scene = device("Evening scene");
        // Kind 1 runs a scene and kind 2 a camera, each by starting ExecuteShortcutActivity with a
        // TYPE extra, as a shortcut does.
        list.onNewIntent(tagIntent("1:" + scene.getUniqueId()));
        Intent run = shadowOf(app()).getNextStartedActivity();
        assertEquals(ExecuteShortcutActivity.class.getName(), run.getComponent().getClassName());
        assertEquals("LAUNCH_SCENE", run.getStringExtra("TYPE"));
        assertEquals(scene.getUniqueId(), run.getStringExtra("SCENE_ID"));

        list.onNewIntent(tagIntent("2:" + device("Baby camera").getUniqueId()));
        run = shadowOf(app()).getNextStartedActivity();
        assertEquals("LAUNCH_CAMERA", run.getStringExtra("TYPE"));
        // An unknown kind of action and a tag that cannot be written start nothing
        list.onNewIntent(tagIntent("7:" + scene.getUniqueId()));
        assertNull(shadowOf(app()).getNextStartedActivity());

        // actiontype and actionuid are the extras the writer puts on the tag.
        Intent write = new Intent(app(), NfcWriteActivity.class).putExtra("actiontype", 1).putExtra("actionuid", scene.getUniqueId());
        ActivityController<NfcWriteActivity> writer = Robolectric.buildActivity(NfcWriteActivity.class, write).setup();
        // A read-only tag: the writer shows nfc_tagerror and stays open.
        writer.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, new FakeTag(false).tag));
        assertEquals(app().getString(R.string.nfc_tagerror), ShadowToast.getTextOfLatestToast());
        assertFalse(writer.get().isFinishing());
    }

    // ---- helpers

    private static DetailedHAActivity startList() throws Exception {
        DetailedHAActivity list = Robolectric.buildActivity(DetailedHAActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Waits until the devices are loaded; the lambda yields null while the list is empty.
        await(() -> main().getDevices().isEmpty() ? null : true);
        Start.acceptDialogs();
        // The menu is rebuilt and the looper idled so menu items reflect the state after the
        // dialogs.
        list.invalidateOptionsMenu();
        idle();
        return list;
    }

    static android.view.Menu menu(Activity a) {
        // The menu lives in the toolbar my_toolbar, not in a platform action bar.
        return ((android.support.v7.widget.Toolbar) a.findViewById(R.id.my_toolbar)).getMenu();
    }

    static void clickMenu(Activity a, int id) {
        // onOptionsItemSelected must return true, so a menu id the activity does not handle fails
        // the test.
        assertTrue(a.onOptionsItemSelected(menu(a).findItem(id)));
        idle();
    }

    /**
     * Builds the tag intent the list handles: one MIME record of the app's type with the payload
     * as UTF-8.
     */
    private static Intent tagIntent(String payload) {
        NdefMessage msg = new NdefMessage(NdefRecord.createMime("application/com.ih.nfc", payload.getBytes(StandardCharsets.UTF_8)));
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{msg});
    }

    /** An NDEF tag held to the phone: the NFC service's tag interface, answering as a writable (or read-only) tag does. */
    static class FakeTag {
        /**
         * The message last passed to ndefWrite; null until a write happens.
         */
        NdefMessage written;
        final Tag tag;

        FakeTag(boolean writable) {
            Bundle ndef = new Bundle();
            // Extras Ndef reads from the tag: a maximum length of 512, type 2, and a read-write or
            // read-only card state taken from the flag.
            ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 512);
            ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
            ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
            // A dynamic proxy answers the INfcTag calls Ndef makes: a write stores the message and
            // reports 0, and the presence and NDEF checks answer true.
            INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "ndefWrite":
                                written = (NdefMessage) args[1];
                                return 0;
                            case "isNdef": case "isPresent": case "isTagUpToDate": case "ndefIsWritable":
                                return true;
                            default:
                                // Any other method gets a neutral value (0 for int, false for
                                // boolean, null otherwise), so a primitive return is never unboxed
                                // from null.
                                Class<?> r = method.getReturnType();
                                return r == int.class ? 0 : r == boolean.class ? false : null;
                        }
                    });
            // The tag carries a single NDEF technology whose extras are the bundle above, and
            // routes its calls to the proxy service.
            tag = new Tag(new byte[]{1, 2, 3, 4}, new int[]{android.nfc.tech.TagTechnology.NDEF}, new Bundle[]{ndef}, 1, 0, service);
            // Robolectric's shadow of Ndef.connect() skips this step of the real one
            tag.setConnectedTechnology(android.nfc.tech.TagTechnology.NDEF);
        }
    }
}
