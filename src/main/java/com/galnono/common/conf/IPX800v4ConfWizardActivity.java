/*
 * Wizard activity for a connector stored under ipx800v4_ keys: IP, host, login, password, API key,
 * two extension spinners, and the string a connection test returns. Reaching the second page runs
 * a test whose result appears in an alert dialog. Finishing runs the same test without the dialog;
 * its result fills foundMacView and foundName, which getEnteredName and prepareConnector then
 * read. Both runs share progressDialog, which is shown before launch and dismissed in showResult.
 */
package com.galnono.common.conf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_IPX800v4;

public class IPX800v4ConfWizardActivity extends ConfWizardActivity
{
	public static final int stepTitleResIds[] = { AppResources.LayoutRes.ipx800v4_step1, AppResources.LayoutRes.ipx800v4_step2, AppResources.LayoutRes.ipx800v4_step3 };

	private EditText loginField, passwordField, ipField, hostField, apiKeyField;
	private Spinner extensionsX8rSpinner, extensionsX24dSpinner;
	private TextView foundMacView;
	/**
	 * Result of the last non-dialog test, or null when that test failed or none has run; new
	 * connectors store it as pref_systemname.
	 */
	String foundName = null;
	/**
	 * Progress dialog of the latest test launch; each launch replaces it, and showResult dismisses
	 * whichever is current.
	 */
	ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// UI
		loginField = (EditText)findViewById(AppResources.IdRes.ipx800v4_wiz_login);
		passwordField = (EditText)findViewById(AppResources.IdRes.ipx800v4_wiz_password);
        ipField = (EditText)findViewById(AppResources.IdRes.ipx800v4_wiz_ip);
        hostField = (EditText)findViewById(AppResources.IdRes.ipx800v4_wiz_host);
        apiKeyField = (EditText)findViewById(AppResources.IdRes.ipx800v4_wiz_apikey);
        extensionsX8rSpinner = (Spinner)findViewById(AppResources.IdRes.ipx800v4_wiz_extensions_x8r);
        extensionsX24dSpinner = (Spinner)findViewById(AppResources.IdRes.ipx800v4_wiz_extensions_x24d);
        foundMacView = (TextView)findViewById(AppResources.IdRes.ipx800v4_found_mac);

		if (this.connId != null)
		{
			SharedPreferences prefs = this.getSharedPreferences(connId, 0);
			ipField.setText(prefs.getString("ipx800v4_ip", ""));
			hostField.setText(prefs.getString("ipx800v4_host", ""));
			loginField.setText(prefs.getString("ipx800v4_login", ""));
			passwordField.setText(prefs.getString("ipx800v4_password", ""));
			apiKeyField.setText(prefs.getString("ipx800v4_apikey", ""));
			// Selects the entry whose item equals the stored string, default "0", using equals on
			// the item object. If no entry matches, the spinner keeps its initial selection.
			for (int pos = 0; pos < extensionsX8rSpinner.getCount(); pos++)
				if (extensionsX8rSpinner.getItemAtPosition(pos).equals(prefs.getString("ipx800v4_extensions_x8r", "0")))
					extensionsX8rSpinner.setSelection(pos);
			for (int pos = 0; pos < extensionsX24dSpinner.getCount(); pos++)
				if (extensionsX24dSpinner.getItemAtPosition(pos).equals(prefs.getString("ipx800v4_extensions_x24d", "0")))
					extensionsX24dSpinner.setSelection(pos);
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
		return AppResources.StringRes.pref_ipx800v4_wizard;
	}

	//--------------------------------------------------------
	// Connector preferences
	//--------------------------------------------------------

	@Override
	protected void prepareConnector()
	{
		if (this.connId == null)
		{
			IHUtils.logWarning("IH_IPX800v4Wizard", "boxUniqueId not found");
		}
		else
		{
			// Any exception while filling the editor is logged and shown in a toast; setPrefsDirty
			// below is still called afterwards.
			try
			{
				// Edit shared preferences (same file as connector => [connId])
				SharedPreferences prefs = this.getSharedPreferences(this.connId, 0);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("ipx800v4_login", loginField.getText().toString());
				editor.putString("ipx800v4_password", passwordField.getText().toString());
				editor.putString("ipx800v4_ip", ipField.getText().toString());
				editor.putString("ipx800v4_host", hostField.getText().toString());
				editor.putString("ipx800v4_apikey", apiKeyField.getText().toString());
				// Saves whatever text showResult last put in the view, i.e. either the test result
				// or the connection error message.
				editor.putString("ipx800v4_mac", foundMacView.getText().toString());
				editor.putString("ipx800v4_extensions_x8r", extensionsX8rSpinner.getSelectedItem().toString());
				editor.putString("ipx800v4_extensions_x24d", extensionsX24dSpinner.getSelectedItem().toString());
				editor.putBoolean("pref_activated", this.connLimitOk);
				// Only a new connector takes its name from the test result; an existing one keeps
				// its stored pref_systemname.
				if (isNewConnector)
				{
					editor.putString("pref_systemname", this.foundName);
				}

				editor.commit();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				IHUtils.logErrorWithThrowable("IH_IPX800v4Wizard", "Could not update prefs for connid : " + this.connId, e);
				Toast.makeText(this, "Error updating IPX800 V4 ID", Toast.LENGTH_LONG).show();
			}

			// Activate prefs changed signal.
			IHMain.setPrefsDirty(true, this);
		}
	}

	//--------------------------------------------------------
	// Button handling
	//--------------------------------------------------------

	@Override
	protected void updateButtons()
	{
		// Perform standard button action
		super.updateButtons();

		// Start test connection if we reach the testing page
		if ((this.flipper.getDisplayedChild() + 1) == 2)
			this.startConnectionTestWithDialog();
	}

	/**
	 * Runs the test with the dialog flag set, so the outcome goes to an alert and foundName is
	 * left unchanged. updateButtons calls this whenever getDisplayedChild() is 1, the second page,
	 * since 1 + 1 == 2.
	 */
	private void startConnectionTestWithDialog()
	{
		this.progressDialog = ProgressDialog.show(this, "",
			this.getResources().getString(AppResources.StringRes.msg_ipx800v4testconnection), false, true);

		new Ipx800v4ConnectionTestTask().launch(ipField.getText().toString(), loginField.getText().toString(),
				passwordField.getText().toString(), true);
	}

	@Override
	protected void onReadyToFinish()
	{
		// Run connection test
		this.progressDialog = ProgressDialog.show(this, "",
				this.getResources().getString(AppResources.StringRes.msg_ipx800v4testconnection), false, true);

		// The false flag routes the result to foundMacView and foundName instead of a dialog, so
		// getEnteredName sees this run's outcome.
		new Ipx800v4ConnectionTestTask().launch(ipField.getText().toString(), loginField.getText().toString(),
				passwordField.getText().toString(), false);
	}

	@Override
	protected String getEnteredName()
	{
		// The name is "X4_" plus the MAC the test found, or null while none was found (the MAC
		// view then shows the error message).
		return ((this.foundName != null) && !(this.foundName.equals("")))
				? "X4_" + this.foundName : null;
	}

	/**
	 * Launch arguments must be IP, login, password, then a Boolean dialog flag; runTest casts each
	 * by position, so another order fails with a ClassCastException.
	 */
	public class Ipx800v4ConnectionTestTask extends IHAsyncTask
    {
		private boolean showDialog = false;

        @Override
        protected Object doInBackground(Object... params)
        {
            return runTest(params);
        }


        @Override
        protected void onPostExecute(Object result)
        {
            showResult((String)result);
        }


        protected String runTest(Object... params)
        {
            String ip = (String)params[0];
            String login = (String)params[1];
            String password = (String)params[2];
            // The flag is kept on the task so showResult, which runs after the background work,
            // knows which way to report.
            this.showDialog = (Boolean)params[3];

            return IHConn_IPX800v4.testConnection(ip, login, password);
        }

        protected void showResult(String result)
        {
            // Dismiss failures are ignored so the result is still reported.
            try
			{
				progressDialog.dismiss();
			}
			catch (Exception e) {}

			if (showDialog)
			{
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(IPX800v4ConfWizardActivity.this);

				// A null result means the test failed; the message includes the minimum firmware
				// version the connector class declares.
				if (result == null)
				{
					builder.setIcon(AppResources.DrawableRes.ic_block_black_48dp);
					builder.setTitle(AppResources.StringRes.error);
					builder.setMessage(getString(AppResources.StringRes.msg_ipx800v4connissue, IHConn_IPX800v4.minimumFirmwareVersion));
				}
				else
				{
					builder.setIcon(AppResources.DrawableRes.ic_info_outline_black_48dp);
					builder.setTitle(AppResources.StringRes.info);

					// Show details
					builder.setMessage(getResources().getString(AppResources.StringRes.msg_ipx800v4connok) + " " + result);
				}
				// Not cancelable, so the user must press the close button, which only dismisses
				// the dialog.
				builder.setCancelable(false);
				builder.setNeutralButton(getResources().getString(AppResources.StringRes.menu_close), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

				android.support.v7.app.AlertDialog dialog = builder.create();
				// Any exception from show is swallowed, leaving no dialog and no error report.
				try
				{
					dialog.show();
				}
				catch (Exception ignored){}
			}
			else
			{
				if (result == null)
				{
					// On failure the error text replaces the MAC in italics and foundName is
					// cleared, so getEnteredName returns null.
					foundMacView.setText(getString(AppResources.StringRes.msg_ipx800v4connissue, IHConn_IPX800v4.minimumFirmwareVersion));
					foundMacView.setTypeface(null, Typeface.ITALIC);
					foundName = null;
				}
				else
				{
					foundMacView.setText(result);
					foundMacView.setTypeface(null, Typeface.NORMAL);
					foundName = result;
				}
			}
        }
    }
}
