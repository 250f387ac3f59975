/*
 * Runs the plug-in and pairing screens under Robolectric and checks what they hand back. The edit
 * test saves a scene action, reopens the edit screen with that saved bundle and switches it to a
 * voice action, reading the result intent each time. The fire test broadcasts a stored bundle and
 * expects only a toast, with no service or activity started. The pairing test taps each listed
 * pairing type in turn, then filters the list through the toolbar's search field. Every test
 * starts after setUp, and devices are looked up by name through the helpers statically imported
 * from ShortcutsTest.
 */
package com.galnono.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.galnono.common.api.IHActionService;
import com.galnono.common.api.TaskerBundle;
import com.galnono.common.api.TaskerPlgEditActivity;
import com.galnono.common.api.TaskerPlgFireReceiver;
import com.galnono.common.pairing.PairingTypeSelectActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.galnono.common.ShortcutsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Tasker (Locale) plug-in: its edit screen builds the bundle Tasker stores, its fire receiver
 * runs it (a paid feature: refused in this free build). Pairing: the list of pairing types and
 * their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskerPairingTest {
    /**
     * Action and extra names of the plug-in protocol: EDIT opens the edit screen, FIRE runs a
     * saved action, BUNDLE carries the stored settings and BLURB the summary text the host shows
     * for them.
     */
    private static final String EDIT = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";
    private static final String FIRE = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    private static final String BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";

    @Before
    public void setUp() {
        // Shared ShortcutsTest step run before each test, so every test starts from the same
        // state.
        eulaAccepted();
    }

    @Test
    public void editScreenBuildsTheSceneBundleTaskerStores() throws Exception {
        // setup() drives the activity through create, start and resume, so its views and the
        // spinner adapter exist before they are read.
        ActivityController<TaskerPlgEditActivity> edit = Robolectric.buildActivity(TaskerPlgEditActivity.class, new Intent(EDIT)).setup();
        Spinner scenes = (Spinner) edit.get().findViewById(R.id.action_scene);
        // The scene list may fill in after setup; the lambda yields null until the adapter holds
        // at least one entry, so the selection below has something to pick.
        await(() -> scenes.getAdapter() != null && scenes.getAdapter().getCount() > 0 ? true : null);
        scenes.setSelection(position(scenes, "Good night"));
        idle();
        // The result code, bundle and blurb are read after finish(), from what the activity set as
        // its result.
        edit.get().finish();

        assertEquals(Activity.RESULT_OK, shadowOf(edit.get()).getResultCode());
        Intent result = shadowOf(edit.get()).getResultIntent();
        Bundle bundle = result.getBundleExtra(BUNDLE);
        // Choosing a scene gives action type 0 and stores the scene's unique id as the device id.
        assertEquals(0, bundle.getInt(TaskerBundle.ACTION_TYPE_KEY));
        assertEquals(device("Good night").getUniqueId(), bundle.getString(TaskerBundle.DEVICE_ID_KEY));
        assertEquals("Launch scene Good night", result.getStringExtra(BLURB));

        // Tasker opens the saved action again: the scene is selected; a voice action instead
        Intent again = new Intent(EDIT).putExtra(BUNDLE, bundle);
        // Handing the saved bundle back in an EDIT intent reopens the action; the screen must
        // restore the selected scene from it.
        ActivityController<TaskerPlgEditActivity> edit2 = Robolectric.buildActivity(TaskerPlgEditActivity.class, again).setup();
        Spinner scenes2 = (Spinner) edit2.get().findViewById(R.id.action_scene);
        await(() -> scenes2.getAdapter() != null && "Good night".equals(scenes2.getSelectedItem()) ? true : null);
        ((Spinner) edit2.get().findViewById(R.id.actiontype_spinner)).setSelection(1);
        idle();
        assertEquals(View.GONE, edit2.get().findViewById(R.id.block_action_scene).getVisibility());
        edit2.get().finish();
        Intent voice = shadowOf(edit2.get()).getResultIntent();
        assertEquals(1, voice.getBundleExtra(BUNDLE).getInt(TaskerBundle.ACTION_TYPE_KEY));
        assertEquals(app().getString(R.string.tasker_launchspeech), voice.getStringExtra(BLURB));
    }

    @Test
    public void firingIsRefusedWithoutTheFullVersion() throws Exception {
        // A scene action with the same keys the edit screen writes.
        Bundle bundle = new Bundle();
        bundle.putInt(TaskerBundle.ACTION_TYPE_KEY, 0);
        bundle.putString(TaskerBundle.DEVICE_ID_KEY, "DE_MO_D_22");
        // The explicit class sends the broadcast straight to the fire receiver.
        app().sendBroadcast(new Intent(FIRE).setClass(app(), TaskerPlgFireReceiver.class).putExtra(BUNDLE, bundle));
        idle();
        assertEquals("GalnoNo Tasker Plugin only available in GalnoNo Pro. Please upgrade.", ShadowToast.getTextOfLatestToast());
        assertNull(nextService(IHActionService.class));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void pairingListsItsTypesFiltersAndOpensTheChosenOne() throws Exception {
        // Class names opened by the list, one per pairing type and in the same order as
        // pairing_types_names; two are expected.
        String[] targets = app().getResources().getStringArray(R.array.pairing_types_activities);
        assertEquals(2, targets.length);
        for (int i = 0; i < targets.length; i++) {
            // A fresh activity each round, since clicking a row finishes the one used before.
            PairingTypeSelectActivity pairing = Robolectric.buildActivity(PairingTypeSelectActivity.class).setup().get();
            ListView list = (ListView) pairing.findViewById(R.id.list);
            assertEquals(2, list.getAdapter().getCount());
            // getView with a null convertView builds row i as the list shows it, so its first line
            // can be read and the row clicked.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(app().getResources().getStringArray(R.array.pairing_types_names)[i],
                    ((android.widget.TextView) row.findViewById(R.id.firstLine)).getText().toString());
            list.performItemClick(row, i, i);
            Intent next = shadowOf(pairing).getNextStartedActivity();
            assertEquals(targets[i], next.getComponent().getClassName());
            // resolveActivity finds the target only if it is declared in the manifest, so a
            // misspelt class name in the array fails here.
            assertNotNull(targets[i], app().getPackageManager().resolveActivity(next, 0));
            assertTrue(pairing.isFinishing());
        }

        // The search field of the action bar filters on names and descriptions
        PairingTypeSelectActivity pairing = Robolectric.buildActivity(PairingTypeSelectActivity.class).setup().get();
        ListView list = (ListView) pairing.findViewById(R.id.list);
        // The search field is the action view of the toolbar's search item; text typed into its
        // EditText filters the adapter.
        View search = VoiceNfcTest.menu(pairing).findItem(R.id.search_list).getActionView();
        android.widget.EditText field = (android.widget.EditText) search.findViewById(R.id.wrapped_search);
        // Only one of the two types matches this text; the count is awaited rather than read at
        // once.
        field.setText("WATCH");
        await(() -> list.getAdapter().getCount() == 1 ? true : null);
        assertEquals(app().getString(R.string.pairing_sw2_name), ((android.widget.TextView) list.getAdapter()
                .getView(0, null, list).findViewById(R.id.firstLine)).getText().toString());
        field.setText("");
        await(() -> list.getAdapter().getCount() == 2 ? true : null);
    }

    /**
     * Index of the first spinner entry equal to text; when none matches the test fails, and since
     * fail throws, the -1 is never returned.
     */
    private static int position(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (text.equals(spinner.getAdapter().getItem(i))) return i;
        }
        fail("No " + text);
        return -1;
    }
}
