/*
 * Configures a ZiBase connector in a three-page wizard. It restores saved credentials, server, IP
 * and port choice, and an internal "zibase_server" param can replace the server list with one
 * entry. Each time the second page is shown, a background connection test runs with local-IP
 * lookup, reports the result in a dialog and fills the IP field. When the wizard is ready to
 * finish, a second test without the lookup sets the device name shown on the form. That device
 * name feeds getEnteredName ("ZB_" prefix) and the saved prefs, so the finish test must succeed
 * for the id to exist.
 */
package com.galnono.common.conf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_ZiBase;
import com.galnono.common.connectors.zibase.ZiBaseDiscovered;

public class ZiBaseWizardActivity extends ConfWizardActivity {
    /**
     * The three page layouts, returned unchanged by getPageLayouts.
     */
    public static final int[] steps = { AppResources.LayoutRes.zibase_step1, AppResources.LayoutRes.zibase_step2, AppResources.LayoutRes.zibase_step3};

    private EditText loginField;
    private EditText passwordField;
    private Spinner serverSpinner;
    private EditText ipField;

    private TextView nameText;
    private CheckBox multiPortCheck;

    /**
     * Shared by both test launches; each launch replaces the previous reference.
     */
    ProgressDialog progressDialog;
    /**
     * Stays null until a finish-time test succeeds.
     */
    String deviceName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loginField = (EditText)findViewById(AppResources.IdRes.zibase_wiz_login);
        passwordField = (EditText)findViewById(AppResources.IdRes.zibase_wiz_password);
        serverSpinner = (Spinner)findViewById(AppResources.IdRes.zibase_wiz_server);
        ipField = (EditText)findViewById(AppResources.IdRes.zibase_wiz_ip);
        nameText = (TextView)findViewById(AppResources.IdRes.zibase_wiz_name);
        multiPortCheck = (CheckBox)findViewById(AppResources.IdRes.zibase_wiz_ismulti);
        // A setting (zibase_server) can point the wizard at another platform server
        String platform = ((IHApplication) getApplicationContext()).getIHMain().getInternalParam("zibase_server");
        // When the param is set, the spinner lists only that value, so a saved server that differs
        // from it cannot be re-selected.
        if (platform != null)
            serverSpinner.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, new CharSequence[]{platform}));

        if (connId != null) {
            SharedPreferences prefs = this.getSharedPreferences(connId, Context.MODE_PRIVATE);
            loginField.setText(prefs.getString("zibase_login", ""));
            passwordField.setText(prefs.getString("zibase_password", ""));
            connLimitOk = prefs.getBoolean("pref_activated", true);
            // The box is checked only when the saved port is "8083"; a missing value defaults to
            // "80", so it starts unchecked.
            multiPortCheck.setChecked(prefs.getString("zibase_localport", "80").equals("8083"));
            selectServer(prefs.getString("zibase_server", ""));
            ipField.setText(prefs.getString("zibase_ip", ""));
        }

        // Attached after restoring, so setting the saved state does not trigger the listener;
        // unchecking changes no server.
        multiPortCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectServer("zibase2.net");
                }
            }
        });
    }

    private void selectServer(String server) {
        // Compares every item; with several matches the last one wins, and with none the selection
        // is unchanged.
        for (int i = 0; i < serverSpinner.getCount(); i++) {
            if (serverSpinner.getItemAtPosition(i).equals(server)) {
                serverSpinner.setSelection(i);
            }
        }
    }

    @Override
    protected int[] getPageLayouts() {
        return steps;
    }

    @Override
    protected int getTitleRes() {
        return AppResources.StringRes.pref_zibase_wizard;
    }

    /** Save form values */
    @Override
    protected void prepareConnector() {
        if (connId == null) {
            IHUtils.logWarning("IH_ZiBaseWizard", "boxUniqueId not found");
        } else {
            SharedPreferences prefs = this.getSharedPreferences(connId, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("zibase_login", loginField.getText().toString());
            editor.putString("zibase_password", passwordField.getText().toString());
            // Assumes the spinner has a selection; getSelectedItem() returns null on an empty
            // spinner, and toString() then throws.
            editor.putString("zibase_server", serverSpinner.getSelectedItem().toString());
            editor.putString("zibase_ip", ipField.getText().toString());
            editor.putString("zibase_device", deviceName);
            // For example, a checked box stores "8083", which onCreate reads back as checked.
            editor.putString("zibase_localport", multiPortCheck.isChecked()?"8083":"80");
            editor.putBoolean("pref_activated", connLimitOk);

            if (isNewConnector) {
                // Uses the device name from the finish test, so the system name is set only for a
                // new connector.
                editor.putString("pref_systemname", deviceName);
            }

            editor.commit();
            IHMain.setPrefsDirty(true, this);
        }
    }

    private void checkConnectionWithName() {
        progressDialog = ProgressDialog.show(this, "", getResources().getString(AppResources.StringRes.msg_zibasetestconnection), false, true);
        // The final true turns on local-IP lookup and the result dialog.
        new ZiBaseConnectTask().launch(loginField.getText().toString(), passwordField.getText().toString(), serverSpinner.getSelectedItem().toString(), true);
    }

    @Override
    protected void onReadyToFinish() {
        progressDialog = ProgressDialog.show(this, "", getResources().getString(AppResources.StringRes.msg_zibasetestconnection), false, true);
        // The final false skips the lookup and stores the device name instead of showing a dialog.
        new ZiBaseConnectTask().launch(loginField.getText().toString(), passwordField.getText().toString(), serverSpinner.getSelectedItem().toString(), false);
    }

    @Override
    protected void updateButtons() {
        super.updateButtons();
        // Index 1 is the second page, so the test reruns each time that page is shown, including
        // when returning from page three.
        if (flipper.getDisplayedChild()+1 == 2) {
            checkConnectionWithName();
        }
    }

    @Override
    protected String getEnteredName() {
        String id = null;
            // For example, a device "Home" gives "ZB_Home"; null while no finish test has
            // succeeded.
            if (deviceName != null) {
            id = "ZB_"+deviceName;
        }

        return id;
    }

    /* Task to connect to given device */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public class ZiBaseConnectTask extends IHAsyncTask {
        // Set from the fourth launch argument and read again in showResult to choose between
        // dialog and name mode.
        private boolean resolveLocalIp = false;

        @Override
        protected Object doInBackground(Object[] params) {
            return runConnection(params);
        }

        @Override
        protected void onPostExecute(Object rslt) {
            showResult((ZiBaseDiscovered)rslt);
        }

        protected ZiBaseDiscovered runConnection(Object... args) {
            String login = (String)args[0];
            String password = (String)args[1];
            String server = (String)args[2];
            resolveLocalIp = (Boolean)args[3];
            ZiBaseDiscovered discovered = IHConn_ZiBase.testConnectionAndGetName2(login, password, server);
            // The lookup runs only after a successful test, and it overwrites any address the test
            // returned.
            if (discovered != null && resolveLocalIp) {
                discovered.ipadr = IHConn_ZiBase.tryGetLocalIp(discovered);
            }
            return discovered;
        }

        protected void showResult(ZiBaseDiscovered discovered) {
            try {
                // Any exception from dismissing is ignored, so the result is still handled.
                progressDialog.dismiss();
            } catch (Exception e) {}

            // Dialog mode reports success or failure and fills only the IP; deviceName is left
            // unchanged.
            if (resolveLocalIp) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ZiBaseWizardActivity.this);
                if (discovered == null) {
                    builder.setIcon(AppResources.DrawableRes.ic_block_black_48dp);
                    builder.setTitle(AppResources.StringRes.error);
                    builder.setMessage(AppResources.StringRes.msg_zibaseconnissue);
                } else {
                    builder.setIcon(AppResources.DrawableRes.ic_info_outline_black_48dp);
                    builder.setTitle(AppResources.StringRes.info);
                    builder.setMessage(getResources().getString(AppResources.StringRes.msg_zibaseconnok)+discovered.device);

                    // A lookup that found nothing leaves the typed IP in place.
                    if (discovered.ipadr != null) {
                        ipField.setText(discovered.ipadr);
                    }
                }
                builder.setCancelable(false);
                builder.setNeutralButton(getResources().getString(AppResources.StringRes.menu_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                try {
                    // Any exception from showing is ignored, so the task ends quietly.
                    alertDialog.show();
                } catch (Exception e) {
                }
            } else {
                // Name mode: a failure shows the issue message in italics and keeps the previous
                // deviceName.
                if (discovered != null) {
                    nameText.setText(discovered.device);
                    nameText.setTypeface(null, Typeface.NORMAL);
                    deviceName = discovered.device;
                } else {
                    nameText.setText(AppResources.StringRes.msg_zibaseconnissue);
                    nameText.setTypeface(null, Typeface.ITALIC);
                }
            }
        }
    }
}
