/*
 * Wizard for a Koubachi connector: the user enters login and password, a background task checks
 * them against the service, and the user id and credentials it returns are saved with the entered
 * values. When editing, onCreate fills the fields from the connector's preference file.
 * onReadyToFinish shows a progress dialog and starts ConnectionTestTask, whose showUser stores
 * userId and credentials only on success. prepareConnector writes the fields and those stored
 * values to the connector's private preferences, and getEnteredName derives the name from userId,
 * so both rely on what showUser set.
 */
package com.galnono.common.conf;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_Koubachi;
import com.galnono.common.connectors.koubachi.KoubachiUser;

/**
 * Koubachi connection wizard
 */
public class KoubachiWizardActivity extends ConfWizardActivity {
    public static final int[] stepLayouts = {AppResources.LayoutRes.koubachi_step1, AppResources.LayoutRes.koubachi_step2};
	
	// UI references
	private EditText loginField, passwordField;
	/**
	 * Created in onReadyToFinish and closed from the task, so it is kept as a field.
	 */
	private ProgressDialog progressDialog;
	private TextView messageView;
	
	// Temp. storage not in UI
	private String userId = null, credentials = null;
	
	
	/* ***** LIFECYCLE ***** */

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loginField = (EditText) findViewById(AppResources.IdRes.koubachi_wiz_login);
		passwordField = (EditText) findViewById(AppResources.IdRes.koubachi_wiz_password);
		messageView = (TextView) findViewById(AppResources.IdRes.koubachi_conn_message);

        // Current state
        if (connId != null) {
            // Get existing values
            SharedPreferences p = getSharedPreferences(connId, MODE_PRIVATE);
            loginField.setText(p.getString("koubachi_login", ""));
            passwordField.setText(p.getString("koubachi_password", ""));
            // The activation flag defaults to true when the file holds no value yet.
            connLimitOk = p.getBoolean("pref_activated", true);
        }
	}

    @Override
    protected int[] getPageLayouts() {
        return stepLayouts;
    }

    @Override
    protected int getTitleRes() {
        return AppResources.StringRes.pref_koubachi_wizard;
    }

    @Override
    protected void prepareConnector() {
        // Apply entered information at the very end of the process
        if (connId == null) { // Precaution
            IHUtils.logWarning("IH_KoubachiWizard", "boxUniqueId not found");
        } else {
            SharedPreferences.Editor p = getSharedPreferences(connId, MODE_PRIVATE).edit();
            p.putString("koubachi_login", loginField.getText().toString());
            p.putString("koubachi_password", passwordField.getText().toString());
            // credentials and userId are whatever the last successful test produced, or null if
            // none succeeded.
            p.putString("koubachi_creds", credentials);
            p.putString("koubachi_id", userId);
            p.putBoolean("pref_activated", connLimitOk);

            if (isNewConnector)
                p.putString("pref_systemname", userId);

            p.commit();

            // This will force app to read new prefs on next resume
            IHMain.setPrefsDirty(true, KoubachiWizardActivity.this);
        }
    }
	
	// Override parent
	@Override
	protected void onReadyToFinish() {
		// The last argument makes the progress dialog cancelable, so the user can dismiss it while
		// the test runs; showUser tolerates it being gone.
		progressDialog = ProgressDialog.show(KoubachiWizardActivity.this, "", getResources().getString(AppResources.StringRes.msg_koubachitestconnection), false, true);
		// Login goes in as params[0] and password as params[1], the order fetchUser reads them.
		new ConnectionTestTask().launch(loginField.getText().toString(), passwordField.getText().toString());	
	}

	@Override
	protected String getEnteredName() {
		// There is no name until a test has found a user; for example, user id 1234 gives
		// "KO_1234".
		if (userId == null || userId.equals(""))
			return null;
		else
			return "KO_" + userId;
	}


    /* ***** CONNTESTTASK ***** */

    public class ConnectionTestTask extends IHAsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            KoubachiUser foundUser = fetchUser(params);
            return foundUser;
        }

        @Override
        protected void onPostExecute(Object result) {
            showUser((KoubachiUser) result);
        }

        protected KoubachiUser fetchUser(Object... params) {
            String login = (String) params[0];
            String password = (String) params[1];
            // showUser treats a null result, or an id of 0 or below, as a failed connection.
            return IHConn_Koubachi.testConnection(login, password);
        }

        protected void showUser(KoubachiUser foundUser) {
            // Always close dialog supporting config changes
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }

            // On failure the message shows in italics, and the previous userId and credentials are
            // kept.
            if (foundUser == null || foundUser.getId() <= 0) {
                messageView.setText(AppResources.StringRes.msg_koubachiconnissue);
                messageView.setTypeface(null, Typeface.ITALIC);
            } else {
                // For example, id 1234 shows as "1234 (<first name>)" in normal type.
                messageView.setText(foundUser.getId() + " (" + foundUser.getFirstName() + ")");
                messageView.setTypeface(null, Typeface.NORMAL);
                credentials = foundUser.getCreds();
                userId = String.valueOf(foundUser.getId());
            }
        }
    }
}
