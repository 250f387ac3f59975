/*
 * Runs a three-page setup wizard for an Eco-Devices connector. The user enters an address, host,
 * login, password and two counter types, which are kept in a SharedPreferences file named by the
 * inherited connId. A background EcoDevConnectionTask tests the connection and, on success,
 * resolves a host name for the address. The task runs with a popup when the second page is shown
 * and again without one from onReadyToFinish. That second run fills foundNameView and foundName,
 * which prepareConnector saves as the system name of a new connector, together with the field
 * values.
 */
package com.galnono.common.conf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AlertDialog.Builder;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.AppResources.ArrayIds;
import com.galnono.common.AppResources.DrawableRes;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_XEcoDevices;

import java.net.InetAddress;

public class EcoDevicesWizard extends ConfWizardActivity {
    /**
     * Page layouts returned by getPageLayouts, in display order; position plus one is the step
     * number that updateButtons checks, so the second entry is the page that triggers the
     * connection test.
     */
    public static final int[] stepTitles = {LayoutRes.ecodev_step1, LayoutRes.ecodev_step2, LayoutRes.ecodev_step3};
    private EditText loginField;
    private EditText passwordField;
    private EditText ipField;
    private EditText hostField;
    private Spinner counterType1Spinner, counterType2Spinner;
    private TextView foundNameView;
    /**
     * Set only by a successful test run without a popup. It stays null otherwise, and
     * prepareConnector then stores null as pref_systemname for a new connector.
     */
    String foundName = null;
    /**
     * Shared between the launchers and showResult; each launch replaces it, so showResult
     * dismisses whichever dialog was shown last.
     */
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loginField = (EditText) findViewById(IdRes.ecodev_wiz_login);
        passwordField = (EditText) findViewById(IdRes.ecodev_wiz_password);
        ipField = (EditText) findViewById(IdRes.ecodev_wiz_ip);
        hostField = (EditText) findViewById(IdRes.ecodev_wiz_host);
        counterType1Spinner = (Spinner) findViewById(IdRes.ecodev_wiz_counter1);
        counterType2Spinner = (Spinner) findViewById(IdRes.ecodev_wiz_counter2);
        foundNameView = (TextView) findViewById(IdRes.ecodev_found_name);
        // With no connId there is no preferences file to read, so the fields keep the defaults
        // from their layouts.
        if (connId != null) {
            SharedPreferences prefs = getSharedPreferences(connId, Context.MODE_PRIVATE);

            ipField.setText(prefs.getString("ecodev_ip", ""));
            hostField.setText(prefs.getString("ecodev_host", ""));
            loginField.setText(prefs.getString("ecodev_login", ""));
            passwordField.setText(prefs.getString("ecodev_password", ""));
            // Selects the spinner position whose entry in the values array equals the stored
            // string, with "0" used when nothing is stored; if the stored value matches position
            // 2, position 2 is selected. With no match the spinner keeps its default selection,
            // and if several entries match, the last one wins. The loop assumes the values array
            // has at least as many entries as the spinner.
            for (int i = 0; i < counterType1Spinner.getCount(); i++) {
                if (getResources().getStringArray(ArrayIds.ecodev_countertype_values)[i].equals(prefs.getString("ecodev_countertype1", "0"))) {
                    counterType1Spinner.setSelection(i);
                }
            }
            for (int i = 0; i < counterType2Spinner.getCount(); i++) {
                if (getResources().getStringArray(ArrayIds.ecodev_countertype_values)[i].equals(prefs.getString("ecodev_countertype2", "0"))) {
                    counterType2Spinner.setSelection(i);
                }
            }
            // Read with a default of true and written back unchanged by prepareConnector, so the
            // flag survives a round trip through the wizard.
            connLimitOk = prefs.getBoolean("pref_activated", true);
        }
    }

    @Override
    protected int[] getPageLayouts() {
        return stepTitles;
    }

    @Override
    protected int getTitleRes() {
        return StringRes.pref_ecodev_wizard;
    }

    @Override
    protected void prepareConnector() {
        // Without connId there is nowhere to save, so the method only logs a warning and skips the
        // dirty flag as well.
        if (connId == null) {
            IHUtils.logWarning("EcoDevWizard", "boxUniqueId not found");
        } else {
            try {
                Editor prefs = getSharedPreferences(connId, Context.MODE_PRIVATE).edit();
                prefs.putString("ecodev_login", loginField.getText().toString());
                prefs.putString("ecodev_password", passwordField.getText().toString());
                prefs.putString("ecodev_ip", ipField.getText().toString());
                prefs.putString("ecodev_host", hostField.getText().toString());
                // Inverse of the lookup in onCreate: the selected position indexes the same values
                // array, so a value saved here is found again when the wizard reopens.
                prefs.putString("ecodev_countertype1", getResources().getStringArray(ArrayIds.ecodev_countertype_values)[counterType1Spinner.getSelectedItemPosition()]);
                prefs.putString("ecodev_countertype2", getResources().getStringArray(ArrayIds.ecodev_countertype_values)[counterType2Spinner.getSelectedItemPosition()]);
                prefs.putBoolean("pref_activated", connLimitOk);
                // Only a new connector gets the resolved name, so renaming an existing connector
                // is not overwritten by a repeat run.
                if (isNewConnector) {
                    prefs.putString("pref_systemname", foundName);
                }
                prefs.commit();
            } catch (Exception e) {
                e.printStackTrace();
                IHUtils.logErrorWithThrowable("IH_EcoDevWizard", "Could not update prefs for connid : " + connId, e);
                Toast.makeText(this, "Error updating EcoDevices ID", Toast.LENGTH_LONG).show();
            }
            IHMain.setPrefsDirty(true, this);
        }
    }

    @Override
    protected void updateButtons() {
        super.updateButtons();
        // getDisplayedChild is zero-based, so adding one gives the 1-based step. The test reruns
        // every time updateButtons is called while page 2 is showing.
        int curStep = flipper.getDisplayedChild() + 1;
        // The second page shows the result of a connection test
        if (curStep == 2) {
            runDialogTest();
        }
    }

    private void runDialogTest() {
        // Arguments are empty title, message, indeterminate false and cancelable true. Cancelling
        // hides only the progress dialog and does not stop the task.
        progressDialog = ProgressDialog.show(this, "", getResources().getString(StringRes.msg_ecodevtestconnection), false, true);
        // Argument order is address, login, password, popup flag, and must match the indices read
        // in resolveHostName; true sends the result to a popup.
        new EcoDevConnectionTask().launch(ipField.getText().toString(),
                loginField.getText().toString(),
                passwordField.getText().toString(),
                true);
    }

    @Override
    protected void onReadyToFinish() {
        // Same test as runDialogTest, but the flag is false, so the result goes to foundNameView
        // and foundName instead of a popup.
        progressDialog = ProgressDialog.show(this, "", getResources().getString(StringRes.msg_ecodevtestconnection), false, true);
        new EcoDevConnectionTask().launch(ipField.getText().toString(),
                loginField.getText().toString(),
                passwordField.getText().toString(),
                false);
    }

    @Override
    protected String getEnteredName() {
        if (ipField == null || ipField.getText() == null || ipField.getText().toString().equals("")) return null;
        return "XE_" + ipField.getText().toString();
    }

    public class EcoDevConnectionTask extends IHAsyncTask {
        /**
         * Set from the fourth task argument in resolveHostName and read later in showResult to
         * choose between a popup and the page label.
         */
        private boolean showDialog = false;

        @Override
        protected Object doInBackground(Object[] params) {
            // The String or null returned here is what onPostExecute casts and passes to
            // showResult.
            return resolveHostName(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((String) result);
        }

        protected String resolveHostName(Object... args) {
            String ipAddress = (String) args[0];
            String login = (String) args[1];
            String password = (String) args[2];
            showDialog = (Boolean) args[3];
            // A host name is looked up only after the connection test passes. A failed test and a
            // lookup exception both end in a null result.
            boolean connected = IHConn_XEcoDevices.testConnection(ipAddress, login, password);
            try {
                String hostname = null;
                if (connected) {
                    // Drop any port before resolving the host name
                    InetAddress addr;
                    if (ipAddress.contains(":")) addr = InetAddress.getByName(ipAddress.substring(0, ipAddress.indexOf(":")));
                    else addr = InetAddress.getByName(ipAddress);

                    hostname = addr.getHostName();
                    return hostname;
                }
            } catch (Exception e) {
                IHUtils.logErrorWithThrowable("EcoDevWizard", "Name not found", e);
            }
            return null;
        }

        protected void showResult(String hostname) {

            // Any exception from dismissing the progress dialog is swallowed so that the result is
            // still shown.
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {

            }
            if (showDialog) {
                Builder builder = new Builder(EcoDevicesWizard.this);
                if (hostname == null) {
                    builder.setIcon(DrawableRes.ic_block_black_48dp);
                    builder.setTitle(StringRes.error);
                    // The failure message is formatted with the connector's minimum firmware
                    // version.
                    builder.setMessage(getString(StringRes.msg_ecodevconnissue, IHConn_XEcoDevices.minimumFirmwareVersion));
                } else {
                    builder.setIcon(DrawableRes.ic_info_outline_black_48dp);
                    builder.setTitle(StringRes.info);
                    builder.setMessage(getResources().getString(StringRes.msg_ecodevconnok) + hostname);
                }
                // The popup cannot be cancelled, so only the close button dismisses it.
                builder.setCancelable(false);
                builder.setNeutralButton(getResources().getString(StringRes.menu_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                // An exception from showing the popup is printed and otherwise ignored.
                try { alert.show(); } catch (Exception e) { e.printStackTrace(); }
            } else {
                if (hostname == null) {
                    // On failure the message appears in italics, and foundName keeps whatever
                    // value an earlier run gave it.
                    foundNameView.setText(getString(StringRes.msg_ecodevconnissue, IHConn_XEcoDevices.minimumFirmwareVersion));
                    foundNameView.setTypeface(null, Typeface.ITALIC);
                } else {
                    foundNameView.setText(hostname);
                    foundNameView.setTypeface(null, Typeface.NORMAL);
                    // foundName is changed only here, on a successful run without a popup.
                    foundName = hostname;
                }
            }

        }
    }
}
