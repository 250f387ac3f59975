/*
 * Wizard for a LightManager connector: the user enters an address, host, login and password, and a
 * background task checks that the gateway answers and looks up a host name for it. When editing,
 * onCreate fills the fields from the connector's preference file. onReadyToFinish shows a progress
 * dialog and starts HostLookupTask with the address, login and password. showHostName records the
 * name in foundName only on success. prepareConnector writes the four fields and the activation
 * flag to the connector's private preferences, and uses foundName as the system name of a new
 * connector.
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
import com.galnono.common.connectors.IHConn_LightManager;

import java.net.InetAddress;

/**
 * LightManager connection wizard
 */
public class LightManagerWizardActivity extends ConfWizardActivity {
    public static final int[] stepLayouts = {AppResources.LayoutRes.lightmanager_step1, AppResources.LayoutRes.lightmanager_step2};
	
	/**
	 * Created in onReadyToFinish and dismissed from the task.
	 */
	ProgressDialog progressDialog;
	// UI references
	private EditText ipField, loginField, passwordField, hostField;
	private TextView nameView;
	/**
	 * Host name from the last successful lookup; null until then.
	 */
	String foundName = null;
	
	
	/* ***** LIFECYCLE ***** */

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		loginField = (EditText) findViewById(AppResources.IdRes.lightmanager_wiz_login);
		passwordField = (EditText) findViewById(AppResources.IdRes.lightmanager_wiz_password);
		ipField = (EditText) findViewById(AppResources.IdRes.lightmanager_wiz_ip);
		hostField = (EditText) findViewById(AppResources.IdRes.lightmanager_wiz_host);
		nameView = (TextView) findViewById(AppResources.IdRes.lightmanager_found_name);

        // Current state
        if (connId != null) {
            // Get existing values
            SharedPreferences p = getSharedPreferences(connId, MODE_PRIVATE);
            ipField.setText(p.getString("lightmanager_ip", ""));
            hostField.setText(p.getString("lightmanager_host", ""));
            loginField.setText(p.getString("lightmanager_login", ""));
            passwordField.setText(p.getString("lightmanager_password", ""));
            // The activation flag defaults to true when none is stored.
            connLimitOk = p.getBoolean("pref_activated", true);
        }
	}

    @Override
    protected int[] getPageLayouts() {
        return stepLayouts;
    }

    @Override
    protected int getTitleRes() {
        return AppResources.StringRes.pref_lightmanager_wizard;
    }

    @Override
    protected void prepareConnector() {
        // Apply entered information at the very end of the process
        if (connId == null) { // Precaution
            IHUtils.logWarning("IH_LMWizard", "boxUniqueId not found");
        } else {
            SharedPreferences.Editor p = getSharedPreferences(connId, MODE_PRIVATE).edit();
            p.putString("lightmanager_login", loginField.getText().toString());
            p.putString("lightmanager_password", passwordField.getText().toString());
            p.putString("lightmanager_ip", ipField.getText().toString());
            p.putString("lightmanager_host", hostField.getText().toString());
            p.putBoolean("pref_activated", connLimitOk);

            if (isNewConnector)
                p.putString("pref_systemname", foundName);
            p.commit();

            // This will force app to read new prefs on next resume
            IHMain.setPrefsDirty(true, LightManagerWizardActivity.this);
        }
    }

	@Override
	protected void onReadyToFinish() {
		// Cancelable progress dialog; showHostName tolerates it having been dismissed already.
		progressDialog = ProgressDialog.show(LightManagerWizardActivity.this, "", getResources().getString(AppResources.StringRes.msg_lightmanagertestconnection), false, true);
		// Only the IP field goes to the task as params[0]; the host field is saved but plays no
		// part in the lookup.
		new HostLookupTask().launch(ipField.getText().toString(), loginField.getText().toString(), passwordField.getText().toString());
	}

	@Override
	protected String getEnteredName() {
		// Name derived from the entered IP/hostname, none if empty or containing a path
		
		if (ipField == null || ipField.getText() == null || ipField.getText().toString().equals("") || ipField.getText().toString().contains("/"))
			return null;
		else
			return "LM_" + ipField.getText().toString();
	}


    /* ***** HOSTLOOKUPTASK ***** */

    public class HostLookupTask extends IHAsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            String foundHost = resolveHostName(params);
            return foundHost;
        }

        @Override
        protected void onPostExecute(Object result) {
            showHostName((String) result);
        }

        protected String resolveHostName(Object... params) {
            String host = (String) params[0];
            String user = (String) params[1];
            String password = (String) params[2];

            // 1) Test if LM gw answers
            boolean isLMConnected = IHConn_LightManager.testConnection(host, user, password);

            // 2) Try reverse DNS lookup
            try {
                // The lookup runs only when the gateway answered. Otherwise the method falls
                // through to null, which showHostName reports as a connection issue.
                if (isLMConnected) {
                    InetAddress addr;
                    if (host.contains(":")) {
                        addr = InetAddress.getByName(host.substring(0, host.indexOf(":")));
                    } else {
                        addr = InetAddress.getByName(host);
                    }
                    String name = addr.getHostName(); // Returns the address itself if no name is found
                    return name;
                }
            } catch (Exception e) {
                // A resolution failure is logged and also yields null, so it shows the same way as
                // an unreachable gateway.
                IHUtils.logErrorWithThrowable("IH_LMWizard", "Name not found", e);
            }
            return null;
        }

        protected void showHostName(String foundLMGw) {
            // Always close dialog supporting config changes
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }

            // Null covers both an unreachable gateway and a failed lookup; foundName keeps its
            // previous value in that case.
            if (foundLMGw == null) {
                nameView.setText(AppResources.StringRes.msg_lightmanagerconnissue);
                nameView.setTypeface(null, Typeface.ITALIC);
            } else {
                nameView.setText(foundLMGw);
                nameView.setTypeface(null, Typeface.NORMAL);
                // Kept for prepareConnector, which uses it as the system name of a new connector.
                foundName = foundLMGw;
            }
        }
    }


}
