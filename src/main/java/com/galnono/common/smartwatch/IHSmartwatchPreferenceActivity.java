/*
 * Loads the smartwatch preference screen from a resource and wires its README entry to an
 * information dialog. A click calls showDialog with DIALOG_READ_ME, and the activity's
 * managed-dialog mechanism passes that id to onCreateDialog, which builds the dialog through
 * createReadMeDialog.
 */
package com.galnono.common.smartwatch;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.galnono.common.AppResources;

public class IHSmartwatchPreferenceActivity extends PreferenceActivity {

    private final static int DIALOG_READ_ME =1;

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(AppResources.LayoutIds.smartwatch2_preference);
        // The key must match a preference declared in the resource loaded just above.
        Preference readme = (Preference)findPreference("README");
        readme.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				showDialog(DIALOG_READ_ME);
				// Returning true marks the click as handled.
				return true;
			}
		});
    }
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
        switch (id) {
        case DIALOG_READ_ME:
        	dialog = createReadMeDialog();
        	break;
        default:
            // Any id other than DIALOG_READ_ME is logged here, and null is returned.
            Log.w("IH_SW2ExtensionService", "Not a valid dialog id: " + id);
        	break;
        }
        return dialog;
	}

    private Dialog createReadMeDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(AppResources.StringRes.sw2_read_me_txt)
    	       .setTitle(AppResources.StringRes.sw2_read_me)
    	       .setIcon(AppResources.DrawableRes.ic_info_outline_black_48dp)
    	       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                // Cancel only closes the dialog, and nothing else changes.
    	                dialog.cancel();
    	           }
    	       });
    	return builder.create();

	}
}
