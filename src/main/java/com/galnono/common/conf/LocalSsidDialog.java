/*
 * A dialog that lets one connector use either the common local Wi-Fi SSID or an SSID of its own.
 * The common SSID is read from LOCAL_SSID in the default preferences and shown in the first
 * option's label. The connector's choice is kept as USE_OWN_SSID and LOCAL_SSID in the preferences
 * file named prefsName. The radio group enables the text field and the current-SSID button only
 * for the own-SSID option. OK saves through saveSsid; cancel discards.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galnono.common.AppResources.DrawableRes;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;

public class LocalSsidDialog extends AlertDialog {
	
	private Activity activity;
	/**
	 * Name of the per-connector SharedPreferences file that this dialog reads and writes; it is
	 * separate from the default preferences that hold the common SSID.
	 */
	private String prefsName;
	
	public LocalSsidDialog(Activity activity, String prefsName) {
		super(activity);
		this.activity = activity;
		this.prefsName = prefsName;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Basic dialog properties
		setIcon(DrawableRes.ic_network_wifi_black_48dp);
        setCancelable(true);
        setTitle(StringRes.pref_general_localssid_title);
        // saveSsid dismisses the dialog itself after saving.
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
        setView(inflater.inflate(LayoutRes.dialog_chooseconnectorssid, null), px, 0, px, 0);
        
        // Display layout and initialize
        
        super.onCreate(savedInstanceState);
        
        final EditText ssidText = findViewById(IdRes.ssid_text);
        final RadioButton ssidMain = findViewById(IdRes.ssid_main);
        final RadioGroup ssidOptions = findViewById(IdRes.ssid_options);
        final Button getCurrentSsidButton = findViewById(IdRes.get_current_ssid);
        SharedPreferences generalPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences prefs = activity.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
        
        // The label shows the common SSID, or an empty name when none is stored.
        ssidMain.setText(activity.getString(StringRes.menu_usecommonssid, generalPrefs.getString("LOCAL_SSID", "")));
        // The initial selection follows the stored USE_OWN_SSID value, which defaults to false and
        // so to the common SSID.
        if (prefs.getBoolean("USE_OWN_SSID", false)) {
        	ssidOptions.check(IdRes.ssid_connector);
        	ssidText.setEnabled(true);
        	getCurrentSsidButton.setEnabled(true);
        } else {
        	ssidOptions.check(IdRes.ssid_main);
        	ssidText.setEnabled(false);
        	getCurrentSsidButton.setEnabled(false);
        }
        // The stored own SSID is filled in even while the field is disabled, so switching to the
        // own option shows the earlier value.
        ssidText.setText(prefs.getString("LOCAL_SSID", ""));
        
        getCurrentSsidButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifiManager.getConnectionInfo();
                // getSSID wraps a readable name in double quotes; each end is stripped separately,
                // so "\"HomeNet\"" becomes HomeNet and an unquoted name stays as it is.
                String ssid = info.getSSID();
                if (ssid != null && ssid.length() > 0) {
                	if (ssid.charAt(0) == '"') // SSID returned is quoted
                		ssid = ssid.substring(1);
                	if (ssid.charAt(ssid.length()-1) == '"') // SSID returned is quoted
                		ssid = ssid.substring(0, ssid.length()-1);
                }
                // An empty result leaves the text field unchanged.
                if (ssid != null && !ssid.equalsIgnoreCase("")) {
                	ssidText.setText(ssid);
                }
            }
        });
        
        // Only the enabled state changes here; nothing is stored until OK.
        ssidOptions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == IdRes.ssid_connector) {
					ssidText.setEnabled(true);
					getCurrentSsidButton.setEnabled(true);
				} else {
					ssidText.setEnabled(false);
					getCurrentSsidButton.setEnabled(false);
				}
			}
		});
	}

	/**
	 * Choosing the own SSID stores true plus the typed text, even when it is empty. Choosing the
	 * common SSID stores false and leaves the connector's old LOCAL_SSID in place, so it reappears
	 * when the dialog opens again.
	 */
	private void saveSsid() {
		EditText ssidText = findViewById(IdRes.ssid_text);
		RadioGroup ssidOptions = findViewById(IdRes.ssid_options);
		SharedPreferences prefs = activity.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
        Editor editor = prefs.edit();
        if (ssidOptions.getCheckedRadioButtonId() == IdRes.ssid_connector) {
        	editor.putBoolean("USE_OWN_SSID", true);
        	editor.putString("LOCAL_SSID", ssidText.getText().toString());
        } else {
        	editor.putBoolean("USE_OWN_SSID", false);
        }
        // The dirty flag is set before commit(), which writes the connector preferences
        // synchronously.
        IHMain.setPrefsDirty(true, activity);
        editor.commit();
		dismiss();
	}
}
