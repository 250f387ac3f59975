/*
 * A two-step wizard that finds a Hue bridge on the network and registers a new user on it.
 * Reaching step 1 shows a warning dialog whose OK button starts DiscoverBridgesTask, which fills
 * the spinner and bridgesById with the same "id (ip)" labels so a spinner choice maps back to a
 * bridge. Reaching step 2 starts CreateUserTask, which retries user creation until it succeeds or
 * the progress dialog is cancelled, then shows bridge id, user and IP. prepareConnector stores the
 * bridge id, IP, username and activated flag under connId.
 */
package com.galnono.common.conf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_HUE;
import com.galnono.common.connectors.hue.HUEBridge;
import com.galnono.common.connectors.hue.HUEBridges;

import java.util.HashMap;
import java.util.UUID;

public class HUEConfWizardActivity extends ConfWizardActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Keys are the exact spinner labels built in showBridges, so onItemSelected can look a bridge
     * up by its text.
     */
    private HashMap<String, HUEBridge> bridgesById = new HashMap<>();
    private Spinner bridgeSpinner;
    private ArrayAdapter<CharSequence> bridgeAdapter;
    private TextView serialText;
    private TextView ipText;
    private TextView userText;
    private ProgressDialog progressDialog;

    /**
     * Set from the spinner choice, then read by CreateUserTask, showUser and prepareConnector.
     */
    private HUEBridge selectedBridge;
    private String username;
    /**
     * The cancel listener writes this flag and the background retry loop reads it, hence volatile;
     * the loop also sets it itself to stop after a success.
     */
    private volatile boolean cancelled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bridgeSpinner = (Spinner) findViewById(AppResources.IdRes.hue_wiz_bridges);

        serialText = (TextView) findViewById(AppResources.IdRes.hue_wiz_serial);
        ipText = (TextView) findViewById(AppResources.IdRes.hue_wiz_ip);
        userText = (TextView) findViewById(AppResources.IdRes.hue_wiz_user);

        bridgeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        bridgeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bridgeSpinner.setAdapter(bridgeAdapter);
        bridgeSpinner.setOnItemSelectedListener(this);

        if (connId != null) {
            // Load values
            SharedPreferences prefs = getSharedPreferences(connId, MODE_PRIVATE);
            connLimitOk = prefs.getBoolean("pref_activated", true); // load activated flag
        }
    }

    @Override
    protected int[] getPageLayouts() {
        return stepIds;
    }

    @Override
    protected int getTitleRes() {
        return AppResources.StringRes.pref_hue_wizard;
    }

    @Override
    protected void prepareConnector() {
        if (connId != null && selectedBridge != null) {
            SharedPreferences prefs = getSharedPreferences(connId, MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("hue_id", selectedBridge.id);
            editor.putString("hue_ip", selectedBridge.internalipaddress);
            editor.putString("hue_username", username);

            editor.putBoolean("pref_activated", connLimitOk);

            if (isNewConnector) {
                // A new connector is named after the bridge, or after its id when the name is
                // null.
                editor.putString("pref_systemname", (selectedBridge.name != null) ? selectedBridge.name : selectedBridge.id);
            }

            editor.commit();

            IHMain.setPrefsDirty(true, this);
        }
        else {
            IHUtils.logWarning("IH_HUEWizard", "Bridge ID or bridge not found");
        }
    }
    @Override
    protected void updateButtons() {
        super.updateButtons();
        // Displayed child 0 is step 1 and child 1 is step 2. Each call therefore shows the warning
        // and rediscovers on step 1, or starts a fresh user creation on step 2.
        int step = flipper.getDisplayedChild() + 1;
        if (step == 1) {
            showWarningDialog();
        }
        else if (step == 2) {
            startUserCreation();
        }
    }

    @Override
    protected void onReadyToFinish() {
    }

    protected void startUserCreation() {
        serialText.setText("");
        userText.setText("");
        ipText.setText("");

        progressDialog = ProgressDialog.show(this, "", getResources().getString(AppResources.StringRes.pref_hue_createuser_progress), false, true);

        // Cancelling stops the retry loop and goes back to step 1, where updateButtons shows the
        // warning dialog and discovery runs again.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface _arg0) {
                cancelled = true;
                flipper.showPrevious();
                updateButtons();
            }
        });
        // Reset only after the listener is attached, so that a previous cancel or success does not
        // end the new loop at once.
        cancelled = false;

        // The random UUID is passed to the task as its parameter, while createUser uses only the
        // selected bridge's IP.
        String deviceType = UUID.randomUUID().toString();

        // No task starts without a selected bridge.
        if (selectedBridge != null) {
            CreateUserTask task = new CreateUserTask();
            task.launch(deviceType);
        }
    }

    private void showWarningDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // The dialog can't be cancelled, so discovery begins only after the user presses OK.
        builder.setIcon(AppResources.DrawableRes.ic_error_outline_black_48dp)
                .setTitle(AppResources.StringRes.important)
                .setMessage(AppResources.StringRes.msg_hue_wizard1)
                .setCancelable(false)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // once acknowledged, start looking for bridges
                        discoverBridges();
                        dialog.cancel();
                    }
                });

        android.support.v7.app.AlertDialog alert1 = builder.create();
        alert1.show();
    }

    protected void discoverBridges() {
        // Both are cleared so stale bridges disappear while discovery runs.
        bridgeAdapter.clear();
        bridgesById.clear();

        progressDialog = ProgressDialog.show(this, "", getResources().getString(AppResources.StringRes.pref_hue_discover_progress), false, true);
        DiscoverBridgesTask task = new DiscoverBridgesTask();
        task.launch();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // The label is looked up in bridgesById. The not-found placeholder has no entry there, so
        // choosing it leaves selectedBridge unchanged.
        String selectedText = adapterView.getItemAtPosition(position).toString();

        if (bridgesById.get(selectedText) != null) {
            selectedBridge = bridgesById.get(selectedText);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    protected String getEnteredName() {
        return (selectedBridge != null) ? "HU_" + selectedBridge.id : null;
    }

    public class DiscoverBridgesTask extends IHAsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            return discover(params);
        }

        @Override
        protected void onPostExecute(Object _res) {
            showBridges((HUEBridges) _res);
        }

        protected HUEBridges discover(Object... params) {
            return IHConn_HUE.discoverBridge();
        }

        protected void showBridges(HUEBridges _result) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    IHUtils.logWarningWithThrowable("IH_HUEWizard", "Error dismissing dialog", ex);
                }
            }

            bridgeAdapter.clear();
            bridgesById.clear();

            if (_result != null && _result.size() >= 1) {

                for (HUEBridge bridge : _result) {
                    // The map key and the spinner label must be built the same way for lookups to
                    // match.
                    bridgesById.put(bridge.id + " (" + bridge.internalipaddress + ")", bridge);
                    bridgeAdapter.add(bridge.id + " (" + bridge.internalipaddress + ")");
                }

                // Keeps the previous index if it is still in range, or falls back to the first
                // bridge, then reads the selected label back to set selectedBridge.
                if (bridgeSpinner.getSelectedItemPosition() >= bridgeAdapter.getCount())
                    bridgeSpinner.setSelection(0);
                String selectedId = (String) bridgeSpinner.getSelectedItem();
                if (selectedId != null) {
                    selectedBridge = bridgesById.get(selectedId);
                }
            }
            else {
                // This placeholder is not in bridgesById, so it never selects a bridge.
                bridgeAdapter.add(getResources().getString(AppResources.StringRes.pref_hue_discover_notfound));
            }
        }

    }


    public class CreateUserTask extends IHAsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            return createUser(params);
        }

        @Override
        protected void onPostExecute(Object _res) {
            showUser((String) _res);
        }

        /**
         * Tries every 500 ms and returns the first non-null user. An interrupt only skips the
         * wait. After a cancel, the last attempt's value is returned, which is null unless that
         * attempt succeeded.
         */
        protected String createUser(Object... params) {
            String newUser = null;

            // Retry until the bridge accepts the user or the wizard is cancelled
            while (!cancelled) {
                newUser = IHConn_HUE.createUser(selectedBridge.internalipaddress);
                if (newUser == null) {
                    try {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException ex) {
                        newUser = null;
                    }
                }
                else {
                    // A success ends the loop by reusing the cancel flag.
                    cancelled = true;
                }
            }

            return newUser;
        }

        protected void showUser(String _newUser) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                }
                catch (Exception ex) {
                    IHUtils.logWarningWithThrowable("IH_HUEWizard", "Error dismissing dialog", ex);
                }
            }

            // Runs after a cancel too, so username can become null here.
            username = _newUser;
            serialText.setText(selectedBridge.id);
            userText.setText(username);
            ipText.setText(selectedBridge.internalipaddress);
        }

    }


    /**
     * Two pages; updateButtons treats child index 0 as step 1 and index 1 as step 2.
     */
    public static final int[] stepIds = {
            AppResources.LayoutRes.hue_step1,
            AppResources.LayoutRes.hue_step2
    };

}
