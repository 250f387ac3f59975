/*
 * A PIN dialog that, once the PinCheckDialog base accepts the PIN, sets LOCK_CONFIG to false in
 * the default shared preferences and opens the settings screen through the activity.
 */
package com.galnono.common.conf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.galnono.common.common.PinCheckDialog;

public class ConfigUnlockDialog extends PinCheckDialog{

	public ConfigUnlockDialog(Activity activity, String pinCode) {
		super(activity, pinCode);
	}

	@Override
	protected void onPinAccepted(String password) {
		// The base handling runs first. commit() writes synchronously, so the flag is stored
		// before showSettings is called.
		super.onPinAccepted(password);
		// Unlock configuration
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		Editor ed = prefs.edit();
        ed.putBoolean("LOCK_CONFIG", false);
        ed.commit();
        activity.showSettings();
	}

}
