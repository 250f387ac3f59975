/*
 * Asks the user whether the given Wi-Fi network name should be remembered as the local network.
 * Yes stores it in the default shared preferences under LOCAL_SSID, and No only dismisses. A "do
 * not ask" checkbox writes its own flag on every toggle, whichever button is pressed. The dialog
 * is not cancelable, so it closes only through one of its two buttons.
 */
package com.galnono.common.conf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;

public class LocalNetDialog extends AlertDialog {

    private Activity activity = null;
    private String ssid = null;

    public LocalNetDialog(Activity activity, String ssid) {
        super(activity);
        this.activity = activity;
        this.ssid = ssid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read once and shared by the three listeners below.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);


        this.setIcon(AppResources.DrawableRes.ic_network_wifi_black_48dp);
        this.setCancelable(false);
        this.setTitle(AppResources.StringRes.menu_localnet);

        this.setButton(AlertDialog.BUTTON_POSITIVE, activity.getResources().getString(AppResources.StringRes.menu_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Save local SSID
                SharedPreferences.Editor ed = prefs.edit();
                // Overwrites any local SSID stored before.
                ed.putString("LOCAL_SSID", ssid);
                ed.commit();

                dialog.dismiss();
            }
        });
        this.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getResources().getString(AppResources.StringRes.menu_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ScrollView reviewView = (ScrollView) inflater.inflate(AppResources.LayoutRes.dialog_localnet, null); // Scrollview

        int padding = (int) IHUtils.dpToPxByDensity(10, this.getContext());
        // 10 dp padding on the sides only; top and bottom stay 0.
        this.setView(reviewView, padding, 0, padding, 0);

        // This call builds the dialog from the buttons and view set above, so they must come
        // first; the TextView and checkbox can be found only afterwards.
        super.onCreate(savedInstanceState);

        TextView l = (TextView) findViewById(AppResources.IdRes.localnet);
        l.setText(ssid);

        CheckBox cb = (CheckBox) findViewById(AppResources.IdRes.cb_localnet_donotask);
        cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor ed = prefs.edit();
                // Written as soon as the box is toggled, so the choice is kept even if the user
                // then answers No.
                ed.putBoolean("LOCAL_SSID_DONOTASK", isChecked);
                ed.commit();
            }
        });
    }

}
