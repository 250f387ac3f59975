/*
 * Runs a three-page setup wizard for an eedomus connector. Login, password and IP are loaded from
 * and saved to a SharedPreferences file named by the inherited connId. An EedomusConnectionTask
 * calls IHConn_eedomus.testConnectionAndGetName with only the login and password, and gets back an
 * EedomusDiscovered or null. The run with a popup, started when the second page is shown, also
 * copies any discovered local IP into the IP field. The run without a popup, started from
 * onReadyToFinish, fills serialView and sets serial, which getEnteredName and prepareConnector
 * then use.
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
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.AppResources.DrawableRes;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_eedomus;
import com.galnono.common.connectors.eedomus.EedomusDiscovered;

public class EedomusWizard extends ConfWizardActivity {
    /**
     * Page layouts in display order; the second entry is the step on which updateButtons starts
     * the connection test.
     */
    public static final int[] stepTitles = {LayoutRes.eedomus_step1, LayoutRes.eedomus_step3, LayoutRes.eedomus_step4};
    private EditText loginField;
    private EditText passwordField;
    private EditText ipField;
    private TextView serialView;
    /**
     * Null until a test run without a popup succeeds. getEnteredName returns null while it is
     * null, and prepareConnector stores it as it stands.
     */
    String serial = null;
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loginField = (EditText) findViewById(IdRes.eedomus_wiz_login);
        passwordField = (EditText) findViewById(IdRes.eedomus_wiz_password);
        ipField = (EditText) findViewById(IdRes.eedomus_wiz_ip);
        serialView = (TextView) findViewById(IdRes.eedomus_wiz_serial);
        if (connId != null) {
            SharedPreferences prefs = getSharedPreferences(connId, Context.MODE_PRIVATE);
            loginField.setText(prefs.getString("eedomus_login", ""));
            passwordField.setText(prefs.getString("eedomus_password", ""));
            ipField.setText(prefs.getString("eedomus_ip", ""));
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
        return StringRes.pref_eedomus_wizard;
    }

    @Override
    protected void prepareConnector() {
        // Without connId there is no preferences file, so only a warning is logged and nothing is
        // marked dirty.
        if (connId == null) {
            IHUtils.logWarning("IH_EEdomusWizard", "boxUniqueId not found");
        } else {
            Editor prefs = getSharedPreferences(connId, Context.MODE_PRIVATE).edit();
            prefs.putString("eedomus_login", loginField.getText().toString());
            prefs.putString("eedomus_password", passwordField.getText().toString());
            prefs.putString("eedomus_ip", ipField.getText().toString());
            // Stores the serial from the last successful run without a popup. When no run has
            // succeeded, it stores null.
            prefs.putString("eedomus_serial", serial);
            prefs.putBoolean("pref_activated", connLimitOk);
            if (isNewConnector) {
                // A new connector is named after its serial, and an existing connector keeps its
                // name.
                prefs.putString("pref_systemname", serial);
            }
            prefs.commit();
            IHMain.setPrefsDirty(true, this);
        }
    }

    @Override
    protected void updateButtons() {
        super.updateButtons();
        // getDisplayedChild is zero-based, so step 2 is the second layout in stepTitles.
        int curStep = flipper.getDisplayedChild() + 1;
        // The second page shows the result of a connection test
        if (curStep == 2) {
            runDialogTest();
        }
    }

    @Override
    protected void onReadyToFinish() {
        progressDialog = ProgressDialog.show(this, "", getResources().getString(StringRes.msg_eedomustestconnection), false, true);
        // The IP field is not passed, so the test depends only on the login and password. The
        // false flag sends the result to serialView and serial.
        new EedomusConnectionTask().launch(loginField.getText().toString(),
                passwordField.getText().toString(),
                false);
    }

    private void runDialogTest() {
        progressDialog = ProgressDialog.show(this, "", getResources().getString(StringRes.msg_eedomustestconnection), false, true);
        // Same test with the flag set to true, so the result appears in a popup and serial is left
        // unchanged.
        new EedomusConnectionTask().launch(loginField.getText().toString(),
                passwordField.getText().toString(),
                true);
    }

    @Override
    protected String getEnteredName() {
        // Builds the name from the discovered serial rather than from the IP, so serial "1234"
        // gives "EE_1234"; the result is null until serial is set.
        if (serial == null) return null;
        return "EE_" + serial;
    }

    public class EedomusConnectionTask extends IHAsyncTask {
        private boolean showDialog = false;

        @Override
        protected Object doInBackground(Object[] params) {
            return runTest(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((EedomusDiscovered) result);
        }

        protected EedomusDiscovered runTest(Object... args) {
            String login = (String) args[0];
            String password = (String) args[1];
            // The third argument chooses between a popup and the page label in showResult.
            showDialog = (Boolean) args[2];
            // A null return means the test failed, and both branches of showResult check for it.
            return IHConn_eedomus.testConnectionAndGetName(login, password);
        }

        protected void showResult(EedomusDiscovered result) {
            try {
                // Any exception from dismissing the progress dialog is swallowed so that the
                // result is still shown.
                progressDialog.dismiss();
            } catch (Exception ignored) {

            }
            if (showDialog) {
                Builder builder = new Builder(EedomusWizard.this);
                if (result == null) {
                    builder.setIcon(DrawableRes.ic_block_black_48dp);
                    builder.setTitle(StringRes.error);
                    builder.setMessage(StringRes.msg_eedomusconnissue);
                } else {
                    builder.setIcon(DrawableRes.ic_info_outline_black_48dp);
                    builder.setTitle(StringRes.info);
                    builder.setMessage(getResources().getString(StringRes.msg_eedomusconnok) + result.serial);
                    // A discovered local IP replaces the user's entry, so prepareConnector saves
                    // the address found by the test. A null local IP leaves the field as typed.
                    if (result.local_ip != null) {
                        ipField.setText(result.local_ip);
                    }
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
                if (result == null) {
                    // On failure the message appears in italics, and serial keeps any value from
                    // an earlier run.
                    serialView.setText(StringRes.msg_eedomusconnissue);
                    serialView.setTypeface(null, Typeface.ITALIC);
                } else {
                    serialView.setText(result.serial);
                    serialView.setTypeface(null, Typeface.NORMAL);
                    // The only place serial is set, and it is reached only on success without a
                    // popup.
                    serial = result.serial;
                }
            }

        }
    }
}
