/*
 * Serves as the base for per-connection settings fragments. It reads the "connid" and "shortname"
 * arguments, points the preference manager at the SharedPreferences file named by connId, and then
 * lets the subclass build the screen through loadPreferences. After that it sets up the wizard,
 * delete and SSID entries by key. While resumed it listens for changes: switching a connection on
 * is checked against the license limit, summaries are refreshed, and prefs are marked dirty.
 */
package com.galnono.common.conf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import com.galnono.common.AppResources.StringRes;
import com.galnono.common.DashLayouts;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.LiteVersionDialog;
import com.galnono.common.license.LicenseManager;

public abstract class BoxPrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Also used as the name of this connection's SharedPreferences file.
     */
    public String connId;
    public String shortName;

    public void onActivityCreated(Bundle activityCreated) {

        super.onActivityCreated(activityCreated);

        try{
            connId = getArguments().getString("connid");
            shortName = getArguments().getString("shortname");
        }catch(Exception e){
            // When the arguments are missing or unreadable, connId becomes "" and shortName may
            // stay null.
            connId = "";
        }

        // This must happen before loadPreferences so that the preferences it creates bind to this
        // connection's file.
        getPreferenceManager().setSharedPreferencesName(connId);
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
        loadPreferences();
        updateGroupSummaries(getPreferenceScreen().getSharedPreferences(), getPreferenceScreen());

        Preference pref = (Preference) getPreferenceManager().findPreference("pref_startwizard");
        if (pref != null) {
        	// The extras are added here because the ids are only known after the arguments are
        	// read. A subclass must already have set the intent.
        	pref.getIntent().putExtra("connid", this.connId);
        	pref.getIntent().putExtra("shortname", this.shortName);
        }

        // Get Main
        IHApplication appContext = (IHApplication)getActivity().getApplicationContext();
        IHMain appMain = appContext.getMain();

        // Edit / Delete
        DeleteConnectorPrefDialog deleteConn = (DeleteConnectorPrefDialog)findPreference("deleteConnDialog");
        if( deleteConn != null ) {
            // A connector that cannot be deleted keeps its entry but shows it disabled.
            if( appMain.isConnectorDeletable(shortName) ) {
                deleteConn.systemId = this.connId;
                deleteConn.parentActivity = getActivity();
            } else {
                deleteConn.setEnabled(false);
            }
        }

        // Local SSID
        Preference ssidPref = findPreference("prefs_conn_ssid");
        if (ssidPref != null) {
            ssidPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    LocalSsidDialog confDial = new LocalSsidDialog(getActivity(), connId);
                    confDial.show();
                    return true;
                }
            });
        }
    }

    public void onResume() {
        super.onResume();

        updateGroupSummaries(getPreferenceScreen().getSharedPreferences(), getPreferenceScreen());
        // The listener is registered on resume and removed on pause, so only a visible fragment
        // reacts to changes.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Nb conns limit
        if ("pref_activated".equals(key)) { // key is null after clear() (Android 11+)
            // If connector is now activated
            if( sharedPreferences.contains("pref_activated") && sharedPreferences.getBoolean("pref_activated", true) == true ) {
                IHUtils.logWarning("IH_BoxPrefsFragment", "PREF ACTIVATED " + key + " ! " + connId);
                // Limit check (the count includes this system, already switched on)
                IHApplication allApp = ((IHApplication)getActivity().getApplicationContext());
                // The count already includes this connection. For example, with a license status
                // of 2 and three active connections, the switch is turned back off.
                if( allApp.getMain().getActiveConnectorsCount() > LicenseManager.getInstance().getLicenseStatus() ) {
                    SharedPreferences.Editor tEd = sharedPreferences.edit();
                    // Writing false fires this listener again, and that call skips the check
                    // because the value is now false.
                    tEd.putBoolean("pref_activated", false);
                    tEd.commit();
                    ((CheckBoxPreference)getPreferenceManager().findPreference("pref_activated")).setChecked(false);
                    LiteVersionDialog litev = new LiteVersionDialog(getActivity(), StringRes.liteversion_nbconn);
                    litev.show();
                }
            }
        }

        updateSummary(sharedPreferences, findPreference(key));

        // Set as dirty
        IHMain.setPrefsDirty(true, getActivity());
    }

    /**
     * Walks nested groups recursively so that every leaf preference gets a summary.
     */
    private void updateGroupSummaries( SharedPreferences sPrefs, PreferenceGroup group ) {
        int prefCount = group.getPreferenceCount();
        for( int i=0; i<prefCount; i++ ) {
            Preference prf = group.getPreference(i);
            if( prf instanceof PreferenceGroup )
                updateGroupSummaries(sPrefs, (PreferenceGroup)prf);
            else
                updateSummary(sPrefs, prf);
        }
    }

    /**
     * Only keys in DashLayouts.stringPrefKeys show their stored text. A missing or empty value
     * leaves the summary unchanged.
     */
    public void updateSummary(SharedPreferences sPrefs, Preference preference) {
        boolean isString = false;
        if( preference != null ) {
            if( DashLayouts.stringPrefKeys.contains(preference.getKey()) )
                isString = true;
        }
        if( isString ) {
            String value = sPrefs.getString(preference.getKey(), null);
            if( value != null && !value.equals("") )
                preference.setSummary(value);
        }
    }

    public void loadPreferences() {
        // This default loads the XML resource chosen by the subclass and is overridden when the
        // screen is built in code.
        addPreferencesFromResource(getPrefsResId());
    }

    public abstract int getPrefsResId();
}
