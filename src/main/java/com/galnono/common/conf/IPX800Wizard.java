/*
 * Runs a three-page setup wizard for an IPX800 connector. The user enters an address, host, login,
 * password and an extensions choice, which are kept in a SharedPreferences file named by the
 * inherited connId. A background IPX800ConnectionTask calls IHConn_IPX800.testConnection and, on
 * success, resolves a host name for the address with any port removed. The task runs with a popup
 * when the second page is shown and without one from onReadyToFinish. The run without a popup
 * fills foundNameView and foundName, and prepareConnector saves foundName as the system name of a
 * new connector along with the field values.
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
import com.galnono.common.AppResources.DrawableRes;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_IPX800;

import java.net.InetAddress;

public class IPX800Wizard extends ConfWizardActivity {
    /**
     * Page layouts in display order; the second entry is the step on which updateButtons starts
     * the connection test.
     */
    public static final int[] stepTitles = {LayoutRes.ipx800_step1, LayoutRes.ipx800_step2, LayoutRes.ipx800_step3};
    private EditText loginField;
    private EditText passwordField;
    private EditText ipField;
    private EditText hostField;
    private Spinner extensionsSpinner;
    private TextView foundNameView;
    /**
     * Set only by a successful test run without a popup. Otherwise it stays null, and
     * prepareConnector stores null for a new connector.
     */
    String foundName = null;
    /**
     * Shared between the launchers and showResult; each launch replaces it, so showResult
     * dismisses the dialog shown last.
     */
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loginField = (EditText)findViewById(IdRes.ipx800_wiz_login);
        passwordField = (EditText)findViewById(IdRes.ipx800_wiz_password);
        ipField = (EditText)findViewById(IdRes.ipx800_wiz_ip);
        hostField = (EditText)findViewById(IdRes.ipx800_wiz_host);
        extensionsSpinner = (Spinner) findViewById(IdRes.ipx800_wiz_extensions);
        foundNameView = (TextView) findViewById(IdRes.ipx800_found_name);
        // With no connId nothing is loaded, and the fields keep the defaults from their layouts.
        if (connId != null) {
            SharedPreferences prefs = getSharedPreferences(connId, Context.MODE_PRIVATE);

            ipField.setText(prefs.getString("ipx800_ip", ""));
            hostField.setText(prefs.getString("ipx800_host", ""));
            loginField.setText(prefs.getString("ipx800_login", ""));
            passwordField.setText(prefs.getString("ipx800_password", ""));
            // Compares each spinner item itself with the stored string, using "0" when nothing is
            // stored. A match works only when the adapter items are strings equal to the saved
            // value, and the last match wins.
            for (int i=0; i < extensionsSpinner.getCount(); i++) {
                if (extensionsSpinner.getItemAtPosition(i).equals(prefs.getString("ipx800_extensions", "0")))
                        extensionsSpinner.setSelection(i);
            }
            // Read with a default of true and written back unchanged by prepareConnector.
            connLimitOk = prefs.getBoolean("pref_activated", true);
        }
    }

    @Override
    protected int[] getPageLayouts() {
        return stepTitles;
    }

    @Override
    protected int getTitleRes() {
        return StringRes.pref_ipx800_wizard;
    }

    @Override
    protected void prepareConnector() {
        // Without connId there is nowhere to save, so only a warning is logged and nothing is
        // marked dirty.
        if (connId == null) {
            IHUtils.logWarning("IH_IPX800Wizard", "boxUniqueId not found");
        } else {
            try {
                Editor prefs = getSharedPreferences(connId, Context.MODE_PRIVATE).edit();
                prefs.putString("ipx800_login", loginField.getText().toString());
                prefs.putString("ipx800_password", passwordField.getText().toString());
                prefs.putString("ipx800_ip", ipField.getText().toString());
                prefs.putString("ipx800_host", hostField.getText().toString());
                // Saves the toString of the selected item, the form that onCreate compares against
                // when the wizard reopens.
                prefs.putString("ipx800_extensions", extensionsSpinner.getSelectedItem().toString());
                prefs.putBoolean("pref_activated", connLimitOk);
                // Only a new connector gets the resolved name, so an existing connector keeps its
                // name.
                if (isNewConnector) {
                    prefs.putString("pref_systemname", foundName);
                }
                prefs.commit();
            } catch (Exception e) {
                e.printStackTrace();
                IHUtils.logErrorWithThrowable("IH_IPX800Wizard", "Could not update prefs for connid : " + connId, e);
                Toast.makeText(this,"Error updating IPX800 ID", Toast.LENGTH_LONG).show();
            }
            IHMain.setPrefsDirty(true, this);
        }
    }

    @Override
    protected void updateButtons() {
        super.updateButtons();
        // getDisplayedChild is zero-based, so adding one gives the 1-based step. The test reruns
        // each time updateButtons is called on page 2.
        int curStep = flipper.getDisplayedChild() + 1;
        // The second page shows the result of a connection test
        if (curStep == 2) {
            runDialogTest();
        }
    }

    private void runDialogTest() {
        // The progress dialog is cancelable, but cancelling it does not stop the task. Argument
        // order is address, login, password, popup flag, matching the indices read in
        // resolveHostName.
        progressDialog = ProgressDialog.show(this, "", getResources().getString(StringRes.msg_ipx800testconnection), false, true);
        new IPX800ConnectionTask().launch(ipField.getText().toString(),
                loginField.getText().toString(),
                passwordField.getText().toString(),
                true);
    }

    @Override
    protected void onReadyToFinish() {
        // Same test with the flag set to false, so the result goes to foundNameView and foundName
        // instead of a popup.
        progressDialog = ProgressDialog.show(this, "", getResources().getString(StringRes.msg_ipx800testconnection), false, true);
        new IPX800ConnectionTask().launch(ipField.getText().toString(),
                loginField.getText().toString(),
                passwordField.getText().toString(),
                false);
    }

    @Override
    protected String getEnteredName() {
        if (ipField == null || ipField.getText() == null || ipField.getText().toString().equals("")) return null;
        return "X8_" + ipField.getText().toString();
    }

    public class IPX800ConnectionTask extends IHAsyncTask {
        /**
         * Set from the fourth task argument in resolveHostName and read in showResult.
         */
        private boolean showDialog = false;

        @Override
        protected Object doInBackground(Object[] params) {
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
            // lookup exception both give null.
            boolean connected = IHConn_IPX800.testConnection(ipAddress, login, password);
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
                IHUtils.logErrorWithThrowable("IH_IPX800Wizard", "Name not found", e);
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
                Builder builder = new Builder(IPX800Wizard.this);
                if (hostname == null) {
                    builder.setIcon(DrawableRes.ic_block_black_48dp);
                    builder.setTitle(StringRes.error);
                    // The failure message is formatted with the connector's minimum firmware
                    // version.
                    builder.setMessage(getString(StringRes.msg_ipx800connissue, IHConn_IPX800.minimumFirmwareVersion));
                } else {
                    builder.setIcon(DrawableRes.ic_info_outline_black_48dp);
                    builder.setTitle(StringRes.info);
                    builder.setMessage(getResources().getString(StringRes.msg_ipx800connok) + hostname);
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
                try { alert.show(); } catch (Exception ignored) { }
            } else {
                if (hostname == null) {
                    // On failure the message appears in italics, and foundName keeps any value
                    // from an earlier run.
                    foundNameView.setText(getString(StringRes.msg_ipx800connissue, IHConn_IPX800.minimumFirmwareVersion));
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
