/*
 * Builds a JavaScript connector's settings screen in code rather than from an XML resource. The
 * connector is created with the connection id, and its configuration's "editStep" "fields" list
 * decides what appears. The screen has a General category (name, an optional wizard launcher and
 * the activated switch), an Advanced category for "list" and "switch" fields, and a Delete
 * category. Advanced fields are pre-filled from values stored in the connection's
 * SharedPreferences, and list choices come from JavaScript functions. The base class then adds the
 * wizard intent extras and sets up the delete dialog by their keys.
 */
package com.galnono.common.conf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.galnono.common.AppResources.DrawableRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.A_IHConn_Javascript;
import com.galnono.common.connectors.ConvertJsValueForJava;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class A_JSConnPrefsFragment extends BoxPrefsFragment {

    private A_IHConn_Javascript connector;

    /**
     * Connector configuration. Its "editStep" map lists the fields shown under Advanced.
     */
    HashMap configuration = new HashMap();
    /**
     * Stored values for each field that has an id, keyed by id. They are also passed to the
     * JavaScript list functions.
     */
    HashMap savedValues = new HashMap();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public int getPrefsResId() {
        // Never read, because loadPreferences is overridden and builds the screen without a
        // resource.
        return -1;
    }

    public void loadPreferences() {

        // shortName and connId were filled from the fragment arguments by the base class before
        // this runs.
        Class connectorClass = IHUtils.findConnectorClassByShortName(getActivity(), shortName);
        IHMain appMain = ((IHApplication)getActivity().getApplicationContext()).getMain();
        try {
            // Unlike the wizard, the connector is built with the connection id. If this fails, the
            // method returns with an empty preference screen.
            connector = (A_IHConn_Javascript)connectorClass.getConstructor(IHMain.class, String.class).newInstance(appMain, connId);
        } catch( Exception e ) {
            IHUtils.logErrorWithThrowable("IH_A_JSConnPrefsFragment", "Error while getting editStep connector " + shortName, e);
            setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
            return;
        }

        configuration = (HashMap)connector.getConfiguration();
        HashMap  editStep = (HashMap)configuration.get("editStep");
        ArrayList fields = null;
        // Without an editStep the screen holds only the General and Delete categories.
        if (editStep != null)
            fields = (ArrayList)editStep.get("fields");

        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this.getActivity());

        // General
        PreferenceCategory generalCat = new PreferenceCategory(root.getContext());
        generalCat.setTitle(StringRes.prefs_general);
        root.addPreference(generalCat);

        // ----------------------------------------------------------------------
        // ----------- R E Q U I R E D    F I E L D S --------------------------
        // ----------------------------------------------------------------------

        // System Name
        EditTextPreference sysnName = new EditTextPreference(root.getContext());
        // This key is skipped in the Advanced loop, so the name appears only once.
        sysnName.setKey("pref_systemname");
        sysnName.setTitle(StringRes.pref_name_title);
        sysnName.setDialogTitle(StringRes.pref_name_title);
        sysnName.setSummary(StringRes.pref_name_summary);
        try {
            // The connector's JavaScript "conn_icon" value is lowercased and looked up as a
            // drawable name. Any exception is only logged, and the preference is shown anyway.
            sysnName.setIcon(getResources().getIdentifier(connector.obtainJsObject("conn_icon").toString().toLowerCase(),"drawable", getActivity().getPackageName()));
        } catch( Exception e ) {
            IHUtils.logWarningWithThrowable("IH_A_JSConnPrefsFragment", "Warn JS icon", e);
        }
        generalCat.addPreference(sysnName);

        // Wizard
        boolean wizardIt = false;
        // The wizard launcher is added only if some field has type "wizard".
        if( fields != null ) {
            for (HashMap <String, Object> field : (ArrayList<HashMap>) fields) {
                String name = (String)field.get("type");
                if( name != null && name.equals("wizard")) {
                    wizardIt = true;
                    break;
                }
            }
        }
        if( wizardIt ) {
            Preference startwzd = new Preference(root.getContext());
            startwzd.setKey("pref_startwizard");
            startwzd.setTitle(StringRes.pref_wizard_title);
            startwzd.setSummary(StringRes.pref_wizard_summary);
            startwzd.setIcon(DrawableRes.ic_flash_auto_black_48dp);
            // The intent targets the connector's own wizard class. The connid and shortname extras
            // are added by the base class after this method returns.
            Intent wizIntent = new Intent(getActivity(), connector.getWizardClass());
            startwzd.setIntent(wizIntent);
            generalCat.addPreference(startwzd);
        }

        // Activated
        CheckBoxPreference activated = new CheckBoxPreference(root.getContext());
        activated.setKey("pref_activated");
        activated.setTitle(StringRes.pref_activated_title);
        activated.setSummary(StringRes.pref_activated_summary);
        // Defaults to true, matching the default used when the wizard reads "pref_activated".
        activated.setDefaultValue(true);
        generalCat.addPreference(activated);

        // ----------------------------------------------------------------------
        // ----------- A D V A N C E D    F I E L D S --------------------------
        // ----------------------------------------------------------------------

        if( editStep != null && fields != null ) {
            if( fields != null ) {
                // Every stored preference of the connection is read once. Field ids with nothing
                // stored get a null entry.
                Map<String,?> values = getActivity().getSharedPreferences(connId, Context.MODE_PRIVATE).getAll();
                Iterator <HashMap> it = fields.iterator();
                while( it.hasNext() ) {
                    HashMap currentHM = it.next();
                    if( currentHM.get("id") != null ) {
                        Object val = (Object) values.get(currentHM.get("id"));
                        savedValues.put(currentHM.get("id"), val);
                    }

                }
            }

            // Created lazily, so the Advanced category exists only if some field passes the filter
            // below.
            PreferenceCategory advancedCat = null;

            for (HashMap <String, Object> field : (ArrayList<HashMap>)fields) {
                // A missing id or type becomes "" so that the string checks below never run on
                // null.
                final String fieldId = (String)field.get("id") != null ? (String)field.get("id") : "";
                String fieldType = (String)field.get("type") != null ? (String)field.get("type") : "";

                // Do not handle
                if( fieldId.equals("pref_systemname") || fieldId.equals("pref_activated") || fieldType.equals("delete") || fieldType.equals("wizard"))
                    continue;

                if( advancedCat == null ) {
                    advancedCat = new PreferenceCategory(root.getContext());
                    advancedCat.setTitle(StringRes.menu_advancedsettings);
                    root.addPreference(advancedCat);
                }

                if( fieldType.equals("list") ) {
                    final ListPreference listPref = new ListPreference(root.getContext());

                    listPref.setKey(fieldId);
                    listPref.setTitle((String)field.get("name"));

                    // Get entries from JS
                    ArrayList values = (ArrayList)invokeJsStatic((String)field.get("getValues"), savedValues).get("values");
                    if( values == null )
                        values = new ArrayList();
                    String savedId = (String)savedValues.get(fieldId);
                    String savedName = null;
                    final String []entries = new String[values.size()];
                    final String []entryValues = new String[values.size()];
                    // Ids go through toString so that numeric ids compare with the stored string,
                    // for example id 3 matches saved "3". An entry without a name stays null.
                    for( int i=0; i<values.size(); i++ ) {
                        HashMap currentVal = (HashMap)values.get(i);
                        if (currentVal.get("name") != null) {
                            entries[i] = (String) currentVal.get("name").toString();
                        }
                        entryValues[i] = (String) currentVal.get("id").toString();
                        if (currentVal.get("id").toString().equals(savedId))
                            savedName = entries[i];
                    }
                    listPref.setEntries(entries);
                    listPref.setEntryValues(entryValues);
                    listPref.setValue(savedId);
                    // The summary shows the name of the saved entry, or nothing if no entry
                    // matched.
                    listPref.setSummary(savedName);

                    listPref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            String value = (String)newValue;
                            int i;
                            for( i=0; i<entryValues.length; i++ ) {
                                if( entryValues[i].equals(value) )
                                    break;
                            }
                            preference.setSummary(entries[i]);
                            return true;
                        }
                    });

                    advancedCat.addPreference(listPref);
                }
                else if( fieldType.equals("switch")) {
                    CheckBoxPreference pref = new CheckBoxPreference(root.getContext());
                    pref.setKey(fieldId);
                    pref.setTitle((String)field.get("name"));
                    try {
                        // With nothing stored, unboxing null throws. The error is logged and the
                        // box keeps its initial state.
                        pref.setChecked((Boolean)savedValues.get(fieldId));
                    } catch( Exception e ) {
                        IHUtils.logWarningWithThrowable("IH_A_JSConnPrefsFragment", "Could not read " + fieldId + " value", e);
                    }
                    advancedCat.addPreference(pref);
                }
            }

        }

        // Delete
        PreferenceCategory deleteCat = new PreferenceCategory(root.getContext());
        deleteCat.setTitle(StringRes.menu_delete);
        root.addPreference(deleteCat);

        // Not persisted. The base class finds it by the "deleteConnDialog" key and either gives it
        // the connection id or disables it.
        DialogPreference deleteConn = new DeleteConnectorPrefDialog(root.getContext());
        deleteConn.setKey("deleteConnDialog");
        deleteConn.setPersistent(false);
        deleteConn.setTitle(StringRes.prefs_delsystem_title);
        deleteConn.setDialogTitle(StringRes.prefs_delsystem_title);
        deleteConn.setSummary(StringRes.prefs_delsystem_summary);
        deleteConn.setIcon(DrawableRes.ic_delete_black_48dp);
        deleteCat.addPreference(deleteConn);

        // The screen is set last, so it is complete when the base class looks up preferences by
        // key.
        setPreferenceScreen(root);
    }

    private HashMap invokeJsStatic( String functionName, HashMap params ) {
        // The converted result is cast to a map, so the function must return an object.
        return (HashMap)ConvertJsValueForJava.convertValueForJava(connector.callStaticFunction(functionName, params));
    }

}
