package com.galnono.common.conf;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.galnono.common.AppResources.LayoutIds;
import com.galnono.common.common.IHApplication;

/**
 * IH Preferences fragment for main settings
 *
 */
@SuppressLint("NewApi")
public class PrefsMainFragment extends PreferenceFragment {
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the preferences from an XML resource
		addPreferencesFromResource(LayoutIds.prefs_main);

        // Setup on-changed actions
        IHApplication application = ((IHApplication)this.getActivity().getApplicationContext());
		// Runs after the XML is loaded, so the preferences it sets up already exist in this
		// fragment's screen.
		PrefsCommon.initPreferences(this.getPreferenceScreen(), this.getPreferenceManager(), this.getActivity(), application.getIHMain(), this.getActivity());
	}
}
