/*
 * A dialog shown while the configuration is locked. If the unlock checkbox is checked when OK is
 * pressed, it sets LOCK_CONFIG to false in the default preferences, opens the settings, reports
 * "false" to analytics, then dismisses. If the box is not checked, OK only dismisses the dialog.
 */
package com.galnono.common.conf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.ScrollView;

import com.galnono.common.AppResources.DrawableRes;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.IHUtils;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.common.BaseDialog;

public class LockedConfigDialog extends BaseDialog {

	public LockedConfigDialog(Activity activity) {
		super(activity);
	}
	
	public void onCreate(Bundle savedInstanceState) {
		// Declared final so that the OK listener can write to it.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		
		setIcon(DrawableRes.ic_lock_outline_black_48dp);
        setCancelable(true);
        setTitle(StringRes.menu_configlocked);
        setButton(BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
            	// The checkbox is read when OK is clicked, so its state at that moment is what
            	// counts.
            	if (isUnlockChecked()) {
	            	SharedPreferences.Editor ed = prefs.edit();
	    	        ed.putBoolean("LOCK_CONFIG", false);
	    	        ed.commit();
	    	        activity.showSettings();
	    	        
	    	        AnalyticsTracker.getInstance().trackLockConf("false");
            	}
            	dialog.dismiss();
            }
        });
		
        ScrollView view = (ScrollView) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                LayoutRes.dialog_configlocked, null);
        
        int px = (int) IHUtils.dpToPxByDensity(10, getContext());
        // Padding is 10dp on the left and right only.
        setView(view, px, 0, px, 0);
        
        super.onCreate(savedInstanceState);
	}

	/**
	 * Looks the checkbox up in the dialog's inflated layout, so it works only after onCreate has
	 * set that view.
	 */
	private boolean isUnlockChecked() {
        CheckBox checkbox = findViewById(IdRes.cb_unlockconfig);
        return checkbox.isChecked();
    }
}
