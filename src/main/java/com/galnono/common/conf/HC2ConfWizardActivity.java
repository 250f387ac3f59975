/*
 * A two-step wizard that configures an HC2 connector from IP, host, login and password fields.
 * onReadyToFinish shows a progress dialog and runs TestConnectionTask with the IP, login and
 * password. The task's result fills the serial text and sets selectedSerial only when a serial
 * comes back with software version 4.x. getEnteredName builds the name from selectedSerial, and
 * prepareConnector saves the fields, the serial text and the activated flag into the
 * SharedPreferences file named by connId.
 */
package com.galnono.common.conf;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_HC2;
import com.galnono.common.connectors.hc2.HC2SettingInfo;

public class HC2ConfWizardActivity extends ConfWizardActivity {

    private EditText ipEdit;
    private EditText hostEdit;
    private EditText loginEdit;
    private EditText passwordEdit;
    private TextView serialText;

    /**
     * Null until a test returns a serial with a supported version, and reset to null at the start
     * of every result.
     */
    String selectedSerial = null;

    /**
     * Shared with TestConnectionTask, which dismisses it when the test returns.
     */
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ipEdit = (EditText) findViewById(AppResources.IdRes.hc2_wiz_ip);
        hostEdit = (EditText) findViewById(AppResources.IdRes.hc2_wiz_host);
        loginEdit = (EditText) findViewById(AppResources.IdRes.hc2_wiz_login);
        passwordEdit = (EditText) findViewById(AppResources.IdRes.hc2_wiz_password);

        serialText = (TextView) findViewById(AppResources.IdRes.hc2_found_serial);

        // When editing an existing connector, the fields are prefilled from its preferences; the
        // serial text is not restored here.
        if (connId != null) {
            // Load values
            SharedPreferences prefs = getSharedPreferences(connId, MODE_PRIVATE);

            ipEdit.setText(prefs.getString("hc2_ip", ""));
            hostEdit.setText(prefs.getString("hc2_host", ""));
            loginEdit.setText(prefs.getString("hc2_login", ""));
            passwordEdit.setText(prefs.getString("hc2_password", ""));

            connLimitOk = prefs.getBoolean("pref_activated", true); // load activated flag
        }
    }

    @Override
    protected int[] getPageLayouts() {
        return stepIds;
    }

    @Override
    protected int getTitleRes() {
        return AppResources.StringRes.pref_hc2_wizard;
    }

    @Override
    protected void prepareConnector() {
        // Without a connId nothing is saved and preferences are not marked dirty.
        if (connId == null) {
            IHUtils.logWarning("IH_HC2Wizard", "boxUniqueId not found");
        }
        else {
            try {
                SharedPreferences prefs = getSharedPreferences(connId, MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                // Write values
                editor.putString("hc2_ip", ipEdit.getText().toString());
                editor.putString("hc2_host", hostEdit.getText().toString());
                editor.putString("hc2_login", loginEdit.getText().toString());
                editor.putString("hc2_password", passwordEdit.getText().toString());
                editor.putString("hc2_serial", serialText.getText().toString());

                editor.putBoolean("pref_activated", connLimitOk); // save activated flag

                if (isNewConnector) {
                    // Only a new connector gets a system name, taken from the last accepted
                    // serial, so existing names are kept.
                    editor.putString("pref_systemname", selectedSerial);
                }

                editor.commit();
            }
            catch (Exception ex) {
                ex.printStackTrace();

                IHUtils.logErrorWithThrowable("IH_HC2Wizard", "Could not update prefs for connid : " + connId, ex);
                Toast.makeText(this, "Error updating Fibaro ID", Toast.LENGTH_LONG).show();
            }

            IHMain.setPrefsDirty(true, this);
        }
    }

    @Override
    protected void onReadyToFinish() {
        // The user can cancel the dialog; otherwise showResult dismisses it when the task
        // finishes.
        progressDialog = ProgressDialog.show(this, "", getResources().getString(AppResources.StringRes.msg_hc2testconnection), false, true);

        TestConnectionTask task = new TestConnectionTask();
        // Argument order matters, because testConnection reads IP, login and password at indexes
        // 0, 1 and 2.
        task.launch(ipEdit.getText().toString(), loginEdit.getText().toString(), passwordEdit.getText().toString());
    }

    @Override
    protected String getEnteredName() {
        // For example, serial 12345 gives HC_12345; the result stays null until a 4.x controller
        // has answered.
        return (selectedSerial != null) ? "HC_" + selectedSerial : null;
    }

    /**
     * doInBackground runs the connection test and onPostExecute hands the HC2SettingInfo to
     * showResult.
     */
    public class TestConnectionTask extends IHAsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            return testConnection(params);
        }

        @Override
        protected void onPostExecute(Object _res) {
            showResult((HC2SettingInfo) _res);
        }

        protected HC2SettingInfo testConnection(Object... params) {
            return IHConn_HC2.testConnectionAndGetName((String) params[0], (String) params[1], (String) params[2]);
        }

        protected void showResult(HC2SettingInfo res) {
            try {
                // Dismissing can fail if the dialog is already gone, so any error is ignored.
                progressDialog.dismiss();
            }
            catch (Exception ex) {
                // Ignore
            }

            selectedSerial = null;

            // Outcomes are checked in this order: an auth error first, then a non-empty serial,
            // with the version checked only once a serial is found. Anything else, including a
            // null result, shows the connection message. For example, a serial with softVersion
            // 3.x shows the version message and leaves selectedSerial null.
            if (res != null && res.authError) {
                serialText.setText(getString(AppResources.StringRes.msg_hc2authissue));
                serialText.setTypeface(null, Typeface.ITALIC);
            }
            else if (res != null && res.serialNumber != null && !res.serialNumber.equalsIgnoreCase("")) {

                // Only software versions starting with "4." are accepted.
                if (res.softVersion != null && res.softVersion.startsWith("4.")) {

                    serialText.setText(res.serialNumber);
                    serialText.setTypeface(null, Typeface.NORMAL);

                    selectedSerial = res.serialNumber;
                }
                else  {
                    serialText.setText(getString(AppResources.StringRes.msg_hc2verissue));
                    serialText.setTypeface(null, Typeface.ITALIC);
                }
            }
            else {
                serialText.setText(getString(AppResources.StringRes.msg_hc2connissue));
                serialText.setTypeface(null, Typeface.ITALIC);
            }
        }

    }


    public static final int[] stepIds = {
            AppResources.LayoutRes.hc2_step1,
            AppResources.LayoutRes.hc2_step2
    };

}
