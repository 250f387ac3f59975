/*
 * Wizard activity that edits a camera connector's settings: login, password, local and remote
 * stream and image URLs, and a display name. onCreate fills the fields from the SharedPreferences
 * file named after connId. prepareConnector writes the same keys back to that file and flags
 * preferences as changed. Finishing the wizard launches IpCamConnectionCheckTask with the login,
 * password and image URL.
 */
package com.galnono.common.conf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;

import java.util.Random;

public class IPCamConfWizardActivity extends ConfWizardActivity
{
	/**
	 * Page layouts the wizard shows, in order, handed out by getPageLayouts: three steps.
	 */
	public static final int stepTitleResIds[] = { AppResources.LayoutRes.ipcam_step1, AppResources.LayoutRes.ipcam_step2, AppResources.LayoutRes.ipcam_step3 };

	private EditText loginField;
	private EditText passwordField;
	private EditText streamUrlField;
	private EditText remoteStreamUrlField;
	private EditText imageUrlField;
	private EditText remoteImageUrlField;
	private EditText systemNameField;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// UI
		loginField = (EditText)findViewById(AppResources.IdRes.ipcam_wiz_login);
		passwordField = (EditText)findViewById(AppResources.IdRes.ipcam_wiz_password);
		streamUrlField = (EditText)findViewById(AppResources.IdRes.ipcam_wiz_streamurl);
		remoteStreamUrlField = (EditText)findViewById(AppResources.IdRes.ipcam_wiz_remotestreamurl);
		imageUrlField = (EditText)findViewById(AppResources.IdRes.ipcam_wiz_imageurl);
		remoteImageUrlField = (EditText)findViewById(AppResources.IdRes.ipcam_wiz_remoteimageurl);
		systemNameField = (EditText)findViewById(AppResources.IdRes.ipcam_wiz_ipcamname);

		// Retrieve data from existing preferences
		if (this.connId != null)
		{
			// The file read here is the one prepareConnector writes, so each key must match
			// between the two methods or saved values will not reload.
			SharedPreferences prefs = this.getSharedPreferences(connId, 0);

			loginField.setText(prefs.getString("ipcam_login", ""));
			passwordField.setText(prefs.getString("ipcam_password", ""));
			streamUrlField.setText(prefs.getString("ipcam_streamurl", ""));
			remoteStreamUrlField.setText(prefs.getString("ipcam_remotestreamurl", ""));
			imageUrlField.setText(prefs.getString("ipcam_imageurl", ""));
			remoteImageUrlField.setText(prefs.getString("ipcam_remoteimageurl", ""));
			systemNameField.setText(prefs.getString("pref_systemname", ""));
			// A missing flag defaults to true, so a connector with no stored value counts as
			// activated.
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
		return AppResources.StringRes.pref_ipcam_wizard;
	}

	//--------------------------------------------------------
	// Connector preferences
	//--------------------------------------------------------

	@Override
	protected void prepareConnector()
	{
		// Without connId there is no preferences file name, so nothing is saved and only a warning
		// is logged.
		if (this.connId == null)
		{
			IHUtils.logWarning("IH_IPCamWizard", "Device ID not found");
		}
		else
		{
			// Edit shared preferences (same file as connector => [connId])
			SharedPreferences.Editor editor = this.getSharedPreferences(this.connId, 0).edit();
			editor.putString("ipcam_login", loginField.getText().toString());
			editor.putString("ipcam_password", passwordField.getText().toString());
			editor.putString("ipcam_streamurl", streamUrlField.getText().toString());
			editor.putString("ipcam_remotestreamurl", remoteStreamUrlField.getText().toString());
			editor.putString("ipcam_imageurl", imageUrlField.getText().toString());
			editor.putString("ipcam_remoteimageurl", remoteImageUrlField.getText().toString());
			editor.putString("pref_systemname", systemNameField.getText().toString());
			editor.putBoolean("pref_activated", this.connLimitOk);

			// commit writes synchronously, so the values are stored before setPrefsDirty signals
			// the change.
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
		// Run connection check in background
		new IpCamConnectionCheckTask().launch(loginField.getText().toString(), passwordField.getText().toString(),
				imageUrlField.getText().toString());
	}

	@Override
	protected String getEnteredName()
	{
		// An existing connector keeps its id; a new one gets "IC_" plus a random number from 0 to
		// 998, e.g. "IC_42".
		return (this.connId != null) ? this.connId : "IC_" + (new Random()).nextInt(999);
	}

	public class IpCamConnectionCheckTask extends IHAsyncTask
	{
		@Override
		protected Object doInBackground(Object... params)
		{
			return runCheck(params);
		}


		@Override
		protected void onPostExecute(Object result)
		{
			// runCheck returns a Boolean, which makes this cast hold for every result the task
			// produces.
			onCheckResult((Boolean)result);
		}


		protected Boolean runCheck(Object... params)
		{
			// No real check is done: always succeeds
			return Boolean.TRUE;
		}


		protected void onCheckResult(Boolean checkOk)
		{
			if (checkOk == Boolean.TRUE)
			{

			}
		}
	}
}
