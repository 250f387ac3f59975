/*
 * Starts the app's launcher activity under Robolectric with native graphics, clears first-run
 * dialogs, runs six simulated seconds of main-thread work, then saves a pixel render of the window
 * and its visible texts. The two static helpers are shared: StartTest and SystemSteps call
 * acceptDialogs after building an activity and printTexts to read a screen.
 */
package com.galnono.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.PrintWriter;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command of README: Robolectric (the host) boots the app's Application and manifest,
 * launches the launcher activity, accepts the first-run dialogs, then writes a screenshot of the
 * screen to target/start.png and the texts it shows to target/start.txt.
 * Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The package manager resolves the launcher from the manifest, so no activity class is
        // named here; it returns null when no launcher exists, and launch.getComponent() would
        // then throw.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() drives create, start, resume and visible, so the decor view is laid out and has
        // a size afterwards.
        android.app.Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch)
                .setup().get();
        acceptDialogs();
        // Advances the paused main looper's clock by six seconds, running posts due in that window
        // so later-loaded content is on screen.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));

        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this needs the layout that setup
        // produced; ARGB_8888 uses 4 bytes per pixel.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory and the target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter("target/start.txt", "UTF-8")) {
            printTexts(root, out);
        }
        System.out.println("Screenshot: target/start.png, texts: target/start.txt");
    }

    /** Clicks the positive button of each dialog the first run shows (EULA, notices). */
    static void acceptDialogs() {
        // Ten rounds at most, so a dialog that keeps reopening cannot loop forever; a round with
        // nothing showing ends early.
        for (int i = 0; i < 10; i++) {
            // Runs queued work first, so a dialog posted by the previous click exists before it is
            // looked up.
            shadowOf(Looper.getMainLooper()).idle();
            // The latest dialog stays latest after being dismissed, hence the isShowing check.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog == null || !dialog.isShowing()) return;
            // The support and framework AlertDialog are unrelated classes, so each is cast
            // separately; any other dialog gives null.
            Button ok = dialog instanceof android.support.v7.app.AlertDialog
                    ? ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                    : dialog instanceof android.app.AlertDialog
                    ? ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) : null;
            // Dismissing a dialog without a visible positive button still lets the next round
            // reach the dialog behind it.
            if (ok != null && ok.getVisibility() == View.VISIBLE) ok.performClick(); else dialog.dismiss();
        }
    }

    static void printTexts(View view, PrintWriter out) {
        // A view that is invisible or gone hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Subclasses of TextView such as Button print too, parent before children, in child order;
        // empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
