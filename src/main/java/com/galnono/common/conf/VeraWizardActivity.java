/*
 * Configures a Vera connector in a two-page wizard. On create it restores the saved login and
 * password. When the wizard is ready to finish it shows a progress dialog and runs a discovery for
 * the login on a background task. The task's result fills the serial spinner and a serial-to-unit
 * map, and each spinner selection copies that unit's IP, name and firmware server into the form.
 * prepareConnector then writes the form into the SharedPreferences file named by connId, and
 * getEnteredName builds the connector id from the short name plus the selected serial, or the IP.
 */
package com.galnono.common.conf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_Vera;
import com.galnono.common.connectors.vera.DiscoverResponse;
import com.galnono.common.connectors.vera.DiscoveredUnit;

import java.util.HashMap;

/**
 * Registers itself as the serial spinner's listener, so every selection change refreshes the IP,
 * name and firmware server fields.
 */
public class VeraWizardActivity extends ConfWizardActivity implements AdapterView.OnItemSelectedListener {
    /**
     * The two page layouts, returned unchanged by getPageLayouts.
     */
    public static final int[] steps = { AppResources.LayoutRes.vera_step1, AppResources.LayoutRes.vera_step2 };

    private TextView nameText;
    protected EditText loginField;
    protected EditText passwordField;
    protected Spinner serialSpinner;
    protected EditText ipField;

    private ArrayAdapter<CharSequence> serialAdapter;
    /**
     * Maps serial to discovered unit and is rebuilt on each discovery; a later unit with the same
     * serial overwrites the earlier one, while the adapter still lists both rows.
     */
    private HashMap<String,DiscoveredUnit> unitsBySerial = new HashMap<>();
    /**
     * Active server of the selected unit, empty when no unit matches; saved under vera_fwserver.
     */
    private String firmwareServer;

    /**
     * Shown by onReadyToFinish and dismissed when the discovery result arrives.
     */
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loginField = (EditText)findViewById(AppResources.IdRes.vera_wiz_login);
        passwordField = (EditText)findViewById(AppResources.IdRes.vera_wiz_password);
        serialSpinner = (Spinner)findViewById(AppResources.IdRes.vera_wiz_serial);
        serialAdapter = new ArrayAdapter<>(this, AppResources.LayoutRes.simple_spinner_item_bigger);
        serialAdapter.setDropDownViewResource(AppResources.LayoutRes.simple_spinner_dropdown_item_bigger);
        serialSpinner.setAdapter(serialAdapter);
        serialSpinner.setOnItemSelectedListener(this);

        ipField = (EditText)findViewById(AppResources.IdRes.vera_wiz_ip);
        nameText = (TextView)findViewById(AppResources.IdRes.vera_wiz_name);

        // Only credentials and the activation flag are restored; serial, IP and name are filled
        // only by discovery.
        if (connId != null) {
            SharedPreferences prefs = this.getSharedPreferences(connId, Context.MODE_PRIVATE);
            // Defaults to true when the flag was never stored.
            connLimitOk = prefs.getBoolean("pref_activated", true);
            loginField.setText(prefs.getString("vera_login", ""));
            passwordField.setText(prefs.getString("vera_password", ""));
        }
    }

    @Override
    protected int[] getPageLayouts() {
        return steps;
    }

    @Override
    protected int getTitleRes() {
        return AppResources.StringRes.pref_vera_wizard;
    }


    /** Save form values */
    @Override
    protected void prepareConnector() {
        // Without a connector id nothing is written; only a warning is logged.
        if (connId == null) {
            IHUtils.logWarning("IH_VeraWizard", "Vera serial not found");
        } else {
            SharedPreferences prefs = this.getSharedPreferences(connId, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("vera_login", loginField.getText().toString());
            editor.putString("vera_password", passwordField.getText().toString());
            // Stores "unknown" when the spinner is missing or has no selection.
            if (serialSpinner == null || serialSpinner.getSelectedItem() == null)
                editor.putString("vera_serial", "unknown");
            else
                editor.putString("vera_serial", serialSpinner.getSelectedItem().toString());

            editor.putString("vera_fwserver", firmwareServer);
            if (ipField.getText() != null)
                editor.putString("vera_ip", ipField.getText().toString());
            if (nameText.getText() != null)
                editor.putString("vera_name", nameText.getText().toString());

            // Writes back the activation flag read in onCreate, or whatever value the base class
            // set since then.
            editor.putBoolean("pref_activated", connLimitOk);

            // The system name is set only for a new connector, so an existing connector keeps its
            // stored name.
            if (isNewConnector) {
                editor.putString("pref_systemname", nameText.getText().toString());
            }

            // commit writes synchronously, so the values are on disk before the prefs are marked
            // dirty.
            editor.commit();
            IHMain.setPrefsDirty(true, this);
        }
    }

    @Override
    protected void onReadyToFinish() {
        // Not indeterminate and cancelable: the user can dismiss it while the task keeps running.
        progressDialog = ProgressDialog.show(this, "", getResources().getString(AppResources.StringRes.pref_vera_discover_progress), false, true);
        // Only the login is passed; the password takes no part in discovery.
        new VeraDiscoverTask().launch(loginField.getText().toString());
    }

    /**
     * Kept as an overridable method so the task reaches IHConn_Vera through it rather than
     * directly.
     */
    protected DiscoverResponse discover(String login) {
        return IHConn_Vera.discoverVera(login);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // The item text is the serial; the not-found placeholder has no map entry and falls into
        // the else branch.
        String serialNumber = parent.getItemAtPosition(pos).toString();
        if (unitsBySerial.get(serialNumber) != null) {
            ipField.setText(unitsBySerial.get(serialNumber).ipAddress);
            nameText.setText(unitsBySerial.get(serialNumber).name);
            firmwareServer = unitsBySerial.get(serialNumber).active_server;
        } else {
            ipField.setText("");
            nameText.setText("");
            firmwareServer = "";
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        ipField.setText("");
        nameText.setText("");
        firmwareServer = "";
    }

    @Override
    protected String getEnteredName() {
        String id = null;
        // For example, a short name "VE" with serial "35012345" gives "VE_35012345".
        String shortN = getConnectorShortName();
        if (serialSpinner != null && serialSpinner.getSelectedItem() != null) {
            IHUtils.logDebug("IH_VeraWizard", "The ID is : "+ shortN + '_' + serialSpinner.getSelectedItem().toString());
            id = shortN + '_' + serialSpinner.getSelectedItem().toString();
        } else if (ipField.getText() != null) {
            IHUtils.logDebug("IH_VeraWizard", "The ID is2 : "+ shortN + '_' + ipField.getText().toString());
            id = shortN + '_' + ipField.getText().toString();
        }

        return id;
    }

    protected String getConnectorShortName() {
        // Builds a throwaway connector instance only to read its short name.
        return new IHConn_Vera( ((IHApplication) getApplicationContext()).getIhMain()).getShortName();
    }

    @Override
    protected boolean validateAndSave() {
        // Blocks saving when the selected entry is not numeric and the IP is blank. For example, a
        // selected "ABC" with an empty IP returns false, while "35012345" goes on to the base
        // check.
        if (serialSpinner != null && serialSpinner.getSelectedItem() != null && !IHUtils.isNumeric(serialSpinner.getSelectedItem().toString()) && ipField.getText() != null && ipField.getText().length() <= 0) {
            return false;
        }

        return super.validateAndSave();
    }

    /* Task discovering the Vera units of a login */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public class VeraDiscoverTask extends IHAsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the UI thread; params[0] is the login.
            return runDiscovery(params);
        }

        @Override
        protected void onPostExecute(Object rslt) {
            // Runs on the UI thread, so the views can be updated there.
            applyResponse((DiscoverResponse)rslt);
        }

        protected DiscoverResponse runDiscovery(Object... args) {
            String login = (String)args[0];
            return discover(login);
        }

        protected void applyResponse(DiscoverResponse response) {
            // Dismissal errors are only printed, so the spinner is still refilled.
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Both are cleared together, so the map and the spinner rows stay in step.
            serialAdapter.clear();
            unitsBySerial.clear();
            // A null or empty response leaves one placeholder row and blank fields.
            if (response == null || response.units.size() < 1) {
                serialAdapter.add(getResources().getString(AppResources.StringRes.pref_vera_discover_notfound));
                ipField.setText("");
                nameText.setText("");
                firmwareServer = "";
            } else {
                for (DiscoveredUnit unit : response.units) {
                    unitsBySerial.put(unit.serialNumber, unit);
                    serialAdapter.add(unit.serialNumber);
                }
                // Keeps the previous selection when it still fits. For example, a previous
                // position 3 with only 2 units found resets to 0.
                int pos = serialSpinner.getSelectedItemPosition();
                if (pos >= serialAdapter.getCount()) {
                    pos = 0;
                    serialSpinner.setSelection(pos);
                }
                // A negative position means nothing is selected, so the fields are left untouched.
                String serialNo = pos < 0 ? null : serialAdapter.getItem(pos).toString();
                if (serialNo != null) {
                    ipField.setText(unitsBySerial.get(serialNo).ipAddress);
                    nameText.setText(unitsBySerial.get(serialNo).name);
                    firmwareServer = unitsBySerial.get(serialNo).active_server;
                }
            }
        }
    }
}
