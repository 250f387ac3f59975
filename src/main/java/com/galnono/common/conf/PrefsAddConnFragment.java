/*
 * Shows the add-connector preference screen. onCreate loads prefs_addconn and wires its
 * add-connector entries through PrefsCommon. Each onResume asks IHMain to reload, then clears and
 * repopulates the connectors list, so it is rebuilt every time the screen returns.
 */
package com.galnono.common.conf;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.galnono.common.AppResources.LayoutIds;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;

/**
 * IH Preferences fragment for new connector
 *
 */
public class PrefsAddConnFragment extends PreferenceFragment {
    /**
     * Taken from the application context in onCreate, then reused whenever the connectors list is
     * repopulated.
     */
    private IHMain ihMain;

    // -------------------------------------
    // Generic methods
    // -------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ihMain = ((IHApplication)this.getActivity().getApplicationContext()).getIHMain();

        // Load the preferences from an XML resource
        addPreferencesFromResource(LayoutIds.prefs_addconn);

        // Special menu entries: set on-clicks
        PrefsCommon.setupAddConnector(this.getPreferenceManager(), getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        ((IHApplication) getActivity().getApplicationContext()).getIHMain().performIHMainReload();

        reloadPreferences();
    }

    /**
     * Reload preferences
     */
    private void reloadPreferences() {
        // Clearing before populating keeps connectors from being listed again on every resume.
        PrefsCommon.clearConnectorsList(this.getPreferenceScreen());
        PrefsCommon.populateConnectorsList(getPreferenceManager(), ihMain, getActivity());
    }
}
