/*
 * Two-page wizard for a connector stored under iss_ keys: local host, remote host, login and
 * password. Finishing shows a progress dialog and runs IssConnectionTestTask, which asks an
 * IHConn_ISS connector for system information. A non-empty id from that test becomes deviceId and
 * is shown in connectionMessageView. deviceId then forms the name in getEnteredName, and
 * prepareConnector saves it as iss_id, plus as pref_systemname for a new connector.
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
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_ISS;
import com.galnono.common.connectors.iss.SystemInfo;

public class ISSConfWizardActivity extends ConfWizardActivity
{
	public static final int stepTitleResIds[] = { AppResources.LayoutRes.iss_step1, AppResources.LayoutRes.iss_step2 };

	private EditText localHostField;
	private EditText remoteHostField;
	private EditText loginField;
	private EditText passwordField;
	private ProgressDialog progressDialog;
	private TextView connectionMessageView;
	/**
	 * Null until a test returns a non-empty id; a later failed test leaves the earlier value in
	 * place.
	 */
	private String deviceId = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localHostField = (EditText)findViewById(AppResources.IdRes.iss_wiz_localhost);
		remoteHostField = (EditText)findViewById(AppResources.IdRes.iss_wiz_remotehost);
		loginField = (EditText)findViewById(AppResources.IdRes.iss_wiz_login);
		passwordField = (EditText)findViewById(AppResources.IdRes.iss_wiz_password);
		connectionMessageView = (TextView)findViewById(AppResources.IdRes.iss_conn_message);

		if (this.connId != null)
		{
			SharedPreferences prefs = this.getSharedPreferences(connId, 0);
			localHostField.setText(prefs.getString("iss_localhost", ""));
			remoteHostField.setText(prefs.getString("iss_remotehost", ""));
			loginField.setText(prefs.getString("iss_login", ""));
			passwordField.setText(prefs.getString("iss_password", ""));
			// A missing flag defaults to true, so the connector counts as activated.
			this.connLimitOk = prefs.getBoolean("pref_activated", true);
		}
	}


	@Override
	protected int[] getPageLayouts()
	{
		return stepTitleResIds;
	}


	@Override
	protected int getTitleRes()
	{
		return AppResources.StringRes.pref_iss_wizard;
	}

	//--------------------------------------------------------
	// Connector preferences
	//--------------------------------------------------------

	@Override
	protected void prepareConnector()
	{
		if (this.connId == null)
		{
			IHUtils.logWarning("IH_ISSWizard", "boxUniqueId not found");
		}
		else
		{
			// Edit shared preferences (same file as connector => [connId])
			SharedPreferences prefs = this.getSharedPreferences(this.connId, 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("iss_localhost", localHostField.getText().toString());
			editor.putString("iss_remotehost", remoteHostField.getText().toString());
			editor.putString("iss_login", loginField.getText().toString());
			editor.putString("iss_password", passwordField.getText().toString());
			// Saves the id from the last successful test, the same value getEnteredName builds the
			// connector name from.
			editor.putString("iss_id", this.deviceId);
			editor.putBoolean("pref_activated", this.connLimitOk);
			if (isNewConnector)
			{
				// Only a new connector is named after the device id; an existing one keeps its
				// stored pref_systemname.
				editor.putString("pref_systemname", this.deviceId);
			}
			editor.commit();

			// Activate prefs changed signal.
			IHMain.setPrefsDirty(true, this);
		}
	}

	//--------------------------------------------------------
	// Button handling
	//--------------------------------------------------------

	@Override
	protected void onReadyToFinish()
	{
		// Run connection test
		this.progressDialog = ProgressDialog.show(this, "",
				this.getResources().getString(AppResources.StringRes.msg_isstestconnection), false, true);

		// runTest reads these by position as local host, remote host, login, password, so their
		// order must not change.
		new IssConnectionTestTask().launch(localHostField.getText().toString(),
				remoteHostField.getText().toString(),
				loginField.getText().toString(),
				passwordField.getText().toString());
	}

	@Override
	protected String getEnteredName()
	{
		// Null while no test has produced an id; otherwise "ISS_" plus deviceId, e.g. "ISS_1234".
		return ((this.deviceId != null) && !(this.deviceId.equals(""))) ? "ISS_" + this.deviceId : null;
	}

	/**
	 * Asynchronous task to test the ISS connection
	 */
	public class IssConnectionTestTask extends IHAsyncTask
	{
		@Override
		protected Object doInBackground(Object... params)
		{
			return runTest(params);
		}


		@Override
		protected void onPostExecute(Object result)
		{
			showResult((SystemInfo)result);
		}


		protected SystemInfo runTest(Object... params)
		{
			String localHost = (String)params[0];
			String remoteHost = (String)params[1];
			String login = (String)params[2];
			String password = (String)params[3];

			// Run connector test
			IHApplication app = (IHApplication)getApplicationContext();
			IHConn_ISS connector = new IHConn_ISS(app.getIHMain());
			return connector.testConnection(localHost, remoteHost, login, password);
		}


		protected void showResult(SystemInfo systemInfo)
		{
			// Stop progress dialog
			try
			{
				// Dismiss failures are ignored so the result is still shown.
				progressDialog.dismiss();
			}
			catch (Exception e)
			{
			}

			// Failure covers no result, a null id and an empty id; equalsIgnoreCase("") is true
			// only for the empty string.
			if ((systemInfo == null) || (systemInfo.id == null) || systemInfo.id.equalsIgnoreCase(""))
			{
				// Failed to connect or get system information
				connectionMessageView.setText(AppResources.StringRes.msg_issconnissue);
				connectionMessageView.setTypeface(null, Typeface.ITALIC);
			}
			else
			{
				// Adapt UI
				connectionMessageView.setText(systemInfo.id);
				connectionMessageView.setTypeface(null, Typeface.NORMAL);
				// deviceId is set only here, e.g. id "1234" gives deviceId "1234" and entered name
				// "ISS_1234".
				ISSConfWizardActivity.this.deviceId = String.valueOf(systemInfo.id);
			}
		}
	}
}
