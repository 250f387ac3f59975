/*
 * Shows the licence text from a raw resource in a WebView dialog, either as a first-run
 * accept/decline gate or as a read-only viewer. Both entry points build the same dialog through
 * buildEulaDialog, which reads the text with loadEulaText and recolours it to the theme's primary
 * text colour. Accepting stores EULA_VERSION = 1 in the default preferences and calls onEulaAgreed
 * on the activity, declining finishes the activity, and once the stored version is 1 later calls
 * skip the dialog.
 */
package com.galnono.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

/** 
 * EULA display and accept dialog
 */
public class EulaDialog {
    
    private static final int sdkVersion = android.os.Build.VERSION.SDK_INT;
    
    /**
     * Show the EULA dialog and manage the accept & decline clicks.
     * @param liveActivity IHDevActivity
     * @return Eula accepted (immediately)
     */
    public static boolean showEula(final IHDevActivity liveActivity) {
        // Stays false whenever the dialog is shown, because agreement then arrives later through
        // the positive button; it is true only when no dialog is needed.
        boolean ret = false;
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(liveActivity);
        // The dialog appears only when a EULA resource id is set (positive), the stored version is
        // not 1, and the build is not managed; otherwise the else branch agrees at once.
        if (liveActivity.mIHm.licencePopup_getEulaRawResource() > 0
                && sp.getInt("EULA_VERSION", 0) != 1
                && !IHUtils.isManagedBuild(liveActivity)) {
            android.support.v7.app.AlertDialog.Builder alert = buildEulaDialog(liveActivity);
            alert.setPositiveButton(AppResources.StringRes.menu_accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Mark EULA as seen !
                    sp.edit().putInt("EULA_VERSION", 1).commit();
                    // Carry on...
                    liveActivity.onEulaAgreed();
                    dialog.dismiss();
                }
            });
            alert.setNegativeButton(AppResources.StringRes.menu_decline, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) { liveActivity.finish(); }
            });
            // If showing fails the error is only logged, so onEulaAgreed is never called and the
            // method returns false.
            try {
                alert.create().show();
            } catch (Exception e) {
                IHUtils.logWarningWithThrowable("IH_Eula", "Could not create dialogbox", e);
            }
        } else {
            liveActivity.onEulaAgreed();
            ret = true;
        }
        return ret;
    }

    /**
     * Show the EULA dialog in "read-only" mode, without bells and whistles.
     * @param context Activity
     * @return Eula accepted (always false)
     */
    public static boolean showEulaReadOnly(Activity context) { 
        // The read-only dialog has only a close button, which is its only way out since the
        // builder is made non-cancelable.
        android.support.v7.app.AlertDialog.Builder alert = buildEulaDialog(context);
        alert.setNegativeButton(AppResources.StringRes.menu_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
        });
        alert.create().show();
        return false;
    }
    
    private static android.support.v7.app.AlertDialog.Builder buildEulaDialog(Activity context) {
        WebView wv = new WebView(context);
        // Renders the WebView with a software layer instead of hardware acceleration.
        LayerTypeHelper.disableHardwareAcceleration(wv);
        wv.setBackgroundColor(Color.TRANSPARENT);
        String eulaText = loadEulaText(context);

        // Trying to adapt to theme - Get text color
        TypedArray ta = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // Falls back to white when the attribute does not resolve; the mask drops alpha, so
        // 0xDE000000 becomes "#000000".
        int color = ta.getColor(0, 0xFFFFFFFF);
        String colorHex = String.format("#%06X", 0xFFFFFF & color);
        ta.recycle();
        
        // Every literal "#FFFFFF" in the HTML is swapped for the theme colour so text stays
        // readable on the transparent background.
        wv.loadDataWithBaseURL(null, eulaText.replace("#FFFFFF", colorHex), "text/html", "UTF-8", null);
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(context);
        alert.setTitle(AppResources.StringRes.menu_eula);
        // Back presses and outside touches cannot close the dialog; a button must be used.
        alert.setCancelable(false);
        alert.setView(wv);
        return alert;
    }

    private static String loadEulaText(Activity liveActivity) {
        String ret = "";
        BufferedReader in = null;
        try {
            // The resource id comes from the application's IHMain, so the application context must
            // be an IHApplication or the cast throws.
            IHMain mIHm = ((IHApplication) liveActivity.getApplicationContext()).getIHMain();
            in = new BufferedReader(new InputStreamReader(liveActivity.getResources().openRawResource(mIHm.licencePopup_getEulaRawResource())));
            String s;
            StringBuilder b = new StringBuilder();
            // Each line gets "<br>" appended because the text is rendered as HTML; lines "a" and
            // "b" become "a<br>b<br>".
            while ((s = in.readLine()) != null) {
                b.append(s).append("<br>");
            }
            ret = b.toString();
        } catch (IOException e) {
            ret = "";
        } finally {
            closeQuietly(in);
        }
        return ret;
    }
    
    /**
     * Accepts null, as when opening the resource threw before the reader was assigned, and
     * swallows close errors.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) { closeable.close(); }
        } catch (IOException ioe) {
            // ignore
        }
    }
    
    /**
     * Suppresses the lint API-level check for the setLayerType call.
     */
    @SuppressLint("NewApi")
    static class LayerTypeHelper {
        static void disableHardwareAcceleration(View view) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
}
