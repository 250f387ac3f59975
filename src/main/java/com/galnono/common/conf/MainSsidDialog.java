/*
 * A dialog for editing the common local Wi-Fi SSID, stored as LOCAL_SSID in the default
 * preferences; that is the value LocalSsidDialog offers as the common option. The field starts
 * with the stored value and can be filled from the current Wi-Fi connection. OK saves through
 * saveSsid; cancel discards.
 */
package com.galnono.common.conf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galnono.common.AppResources.DrawableRes;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;

public class MainSsidDialog extends AlertDialog {

	private Activity activity;

	public MainSsidDialog(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Basic dialog properties
		setIcon(DrawableRes.ic_network_wifi_black_48dp);
		setCancelable(true);
		setTitle(StringRes.pref_general_localssid_title);
		setButton(BUTTON_POSITIVE, getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				saveSsid();
			}
		});
		setButton(BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dismiss();
			}
		});

		// Get dialog layout

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int px = (int) IHUtils.dpToPxByDensity(10, getContext());
		setView(inflater.inflate(LayoutRes.dialog_choosemainssid, null), px, 0, px, 0);

		// Display layout and initialize

		super.onCreate(savedInstanceState);

		final EditText ssidText = findViewById(IdRes.ssid_text);
		SharedPreferences generalPrefs = PreferenceManager.getDefaultSharedPreferences(activity);

		// Prefilled with the stored SSID, or left empty when none is stored.
		ssidText.setText(generalPrefs.getString("LOCAL_SSID", ""));

		Button getCurrentSsidButton = findViewById(IdRes.get_current_ssid);

		getCurrentSsidButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wifiManager.getConnectionInfo();
				// getSSID wraps a readable name in double quotes, which are stripped here. Each
				// check tests the length first, so "\"Office\"" becomes Office, while a lone quote
				// ends up empty and leaves the field unchanged.
				String ssid = info.getSSID();
				if (ssid != null && ssid.length() > 0 && ssid.charAt(0) == '"') // SSID returned is quoted
					ssid = ssid.substring(1);
				if (ssid != null && ssid.length() > 0 && ssid.charAt(ssid.length()-1) == '"') // SSID returned is quoted
					ssid = ssid.substring(0, ssid.length()-1);

				// An empty result keeps whatever the field already holds.
				if (ssid != null && !ssid.equalsIgnoreCase("")) {
					ssidText.setText(ssid);
				}
			}
		});
	}

	/**
	 * Stores the text exactly as typed, including an empty value, then dismisses the dialog.
	 */
	private void saveSsid() {
		EditText ssidText = findViewById(IdRes.ssid_text);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// The preferences are marked dirty just before the synchronous commit of the new value.
		IHMain.setPrefsDirty(true, activity);
		Editor editor = prefs.edit();
		editor.putString("LOCAL_SSID", ssidText.getText().toString());
		editor.commit();
		dismiss();
	}
}
