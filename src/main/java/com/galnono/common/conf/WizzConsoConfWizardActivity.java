/*
 * Runs a three-page wizard that collects an IP, host, login, password and two counter types,
 * checks that the box answers, and saves everything to the connector's SharedPreferences.
 * updateButtons starts a connection test whenever page 2 is shown, and that test reports its
 * result in an alert dialog. onReadyToFinish runs the same test again, but puts the result into
 * foundNameView instead. The finish-time test also records the resolved host name in foundName,
 * which prepareConnector stores as the system name of a new connector. Both tests use
 * ConnectionTestTask, which checks the box and resolves its host name on a worker thread, then
 * shows the result on the UI thread.
 */
package com.galnono.common.conf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.galnono.common.connectors.IHConn_WizzConso;

import java.net.InetAddress;

public class WizzConsoConfWizardActivity extends ConfWizardActivity {

	/**
	 * Three layouts, so flipper children 0, 1 and 2 are pages 1, 2 and 3.
	 */
	public static final int[] stepIds = {AppResources.LayoutRes.wizzconso_step1, AppResources.LayoutRes.wizzconso_step2, AppResources.LayoutRes.wizzconso_step3} ;
	
	private EditText ipInput, hostInput, loginInput, passwordInput;
	/**
	 * The position of each spinner is an index into the ecodev_countertype_values array, both when
	 * restoring and when saving.
	 */
	private Spinner counter1Spinner, counter2Spinner;

	private TextView foundNameView;
	ProgressDialog progressDialog;
	/**
	 * Set only by a successful test with the dialog turned off; otherwise it stays null or keeps
	 * its last value.
	 */
	String foundName = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        loginInput = (EditText) findViewById(AppResources.IdRes.ecodev_wiz_login);
        passwordInput = (EditText) findViewById(AppResources.IdRes.ecodev_wiz_password);
        
        ipInput = (EditText) findViewById(AppResources.IdRes.ecodev_wiz_ip);
        hostInput = (EditText) findViewById(AppResources.IdRes.ecodev_wiz_host);
		
        counter1Spinner = (Spinner) findViewById(AppResources.IdRes.ecodev_wiz_counter1);
        counter2Spinner = (Spinner) findViewById(AppResources.IdRes.ecodev_wiz_counter2);
        
        foundNameView = (TextView) findViewById(AppResources.IdRes.ecodev_found_name);
        
        if (connId != null) {
        	// Load values if found, for later reconfiguration.
        	SharedPreferences prefs = getSharedPreferences(connId, Context.MODE_PRIVATE);
        	
        	ipInput.setText(prefs.getString("wizzconso_ip", ""));
        	hostInput.setText(prefs.getString("wizzconso_host", ""));
        	
        	loginInput.setText(prefs.getString("wizzconso_login", ""));
        	passwordInput.setText(prefs.getString("wizzconso_password", ""));
        	
        	// Select correct spinner items.
        	for (int i = 0; i < counter1Spinner.getCount(); i++) {
	        	if (getResources().getStringArray(AppResources.ArrayIds.ecodev_countertype_values)[i].equals(
	        			prefs.getString("wizzconso_countertype1", "0"))) {
	        		counter1Spinner.setSelection(i);
	        	}
        	}
        	
        	for (int i = 0; i < counter2Spinner.getCount(); i++) {
	        	if (getResources().getStringArray(AppResources.ArrayIds.ecodev_countertype_values)[i].equals(
	        			prefs.getString("wizzconso_countertype2", "0"))) {
	        		counter2Spinner.setSelection(i);
	        	}
        	}
        	
        	// A connector with no stored flag counts as activated.
        	connLimitOk = prefs.getBoolean("pref_activated", true);
        }
    }
	
    @Override
    protected int[] getPageLayouts() {
    	return stepIds;
    }
    
    @Override
    protected int getTitleRes() {
    	return AppResources.StringRes.pref_wizzconso_wizard;
    }
    
    // Subclass API //
    
    @Override
    protected void prepareConnector() {
    	if (connId == null) {
        	IHUtils.logWarning("EcoDevWizard", "boxUniqueId not found");
        }
        else {
            // Save connector settings.
	        try {
	        	SharedPreferences.Editor editor = getSharedPreferences(connId, Context.MODE_PRIVATE).edit();
	        	
	        	editor.putString("wizzconso_login", loginInput.getText().toString());
	        	editor.putString("wizzconso_password", passwordInput.getText().toString());
	        	
	        	editor.putString("wizzconso_ip", ipInput.getText().toString());
	        	editor.putString("wizzconso_host", hostInput.getText().toString());
	        	// The stored value is the string from the array, not the spinner position, which
	        	// is why onCreate matches strings when restoring.
	        	editor.putString("wizzconso_countertype1", getResources().getStringArray(AppResources.ArrayIds.ecodev_countertype_values)[counter1Spinner.getSelectedItemPosition()]);
	        	editor.putString("wizzconso_countertype2", getResources().getStringArray(AppResources.ArrayIds.ecodev_countertype_values)[counter2Spinner.getSelectedItemPosition()]);
	        	
	        	editor.putBoolean("pref_activated", connLimitOk);
	        	
	        	if (isNewConnector) {
	            	// foundName is null unless a finish-time test succeeded.
	            	editor.putString("pref_systemname", foundName);
	        	}
	        	editor.commit();
	        }
	        catch (Exception ex) {
	        	ex.printStackTrace();
	        	IHUtils.logErrorWithThrowable("IH_EcoDevWizard", "Could not update prefs for connid : " + connId, ex);
	        	Toast.makeText(WizzConsoConfWizardActivity.this, "Error updating EcoDevices ID", Toast.LENGTH_LONG).show();
	        }
        	
            // Flagged even when saving threw an exception.
            IHMain.setPrefsDirty(true, this);
        }
    }
    
    @Override
    protected void updateButtons() {
    	super.updateButtons();
    	
    	// getDisplayedChild is 0-based, so adding 1 gives the page number as counted in stepIds.
    	int mCurrentPage = flipper.getDisplayedChild() + 1;
    	
    	// If we're moving to page 2, then start validation step.
    	if (mCurrentPage == 2) {
    		// The test starts again each time updateButtons runs while page 2 is shown.
    		startTestWithDialog();
    	}
    }
    
    private void startTestWithDialog() {
    	progressDialog = ProgressDialog.show(this, "", 
                getResources().getString(AppResources.StringRes.msg_ecodevtestconnection), false, true); 
        
        // The last argument, true, sends the result to an alert dialog instead of foundNameView.
        new ConnectionTestTask().launch(ipInput.getText().toString(), loginInput.getText().toString(), passwordInput.getText().toString(), true);
        
    }
    
    @Override
    protected void onReadyToFinish() {
		progressDialog = ProgressDialog.show(WizzConsoConfWizardActivity.this, "", 
				getResources().getString(AppResources.StringRes.msg_ecodevtestconnection), false, true); 
		
		// The last argument, false, writes the result into foundNameView and, on success, into
		// foundName.
		new ConnectionTestTask().launch(ipInput.getText().toString(), loginInput.getText().toString(), passwordInput.getText().toString(), false);  
    }
    
    @Override
    protected String getEnteredName() {
    	String name = null;
    	// A null or empty IP gives null; an IP text of abc gives WZC_abc.
    	if (!(ipInput == null || ipInput.getText() == null || ipInput.getText().toString().equals(""))) {
    		name = "WZC_" + ipInput.getText().toString();
    	}
    	return name;
    }
    
    // ============ Test Connection ============
	
	/**
	 * Execute a task to test the connection using the given params.
	 * Return the host name when the connection works, else null.
	 */
	public class ConnectionTestTask extends IHAsyncTask {
		
		/**
		 * Written by runTest on the worker thread, then read by showResult on the UI thread.
		 */
		private boolean showResultDialog = false;
		
		@Override
		protected Object doInBackground(Object... params) {
			return runTest(params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			showResult((String) result);
		}
		
		protected String runTest(Object... params) {
			String ipUrl = (String) params[0];
            String user = (String) params[1];
            String password = (String) params[2];
			// Expects four parameters in this order: IP text, user, password and a Boolean flag
			// for the dialog.
			showResultDialog = (Boolean) params[3];
		    
        	String name = null;
        	
			// A host name is looked up only after testConnection succeeds, so null means either a
			// failed test or a failed lookup.
			if (IHConn_WizzConso.testConnection(ipUrl, user, password)) {
				try {
				    InetAddress inet = null;
					// A port suffix is stripped before the lookup, so "myhost:8080" resolves
					// "myhost".
					if (ipUrl.contains(":")) {
						inet = InetAddress.getByName(ipUrl.substring(0, ipUrl.indexOf(":")));
					}
					else {
						inet =InetAddress.getByName(ipUrl);
					}
					
					// getHostName may return the IP text itself when no name is found, which still
					// counts as a success here.
					if (inet != null) name = inet.getHostName();
				}
				catch (Exception ex) {
					// A lookup failure is logged and null is returned, which counts as a failed
					// connection.
					IHUtils.logErrorWithThrowable("EcoDevWizard", "Name not found", ex);
				}
			}
			
			return name;
		}
		
		protected void showResult(String result) {
			// Errors when dismissing the dialog are ignored, so a dialog that is already gone does
			// not block the result.
			try { progressDialog.dismiss(); } catch (Exception ex) { }
			
			if (showResultDialog) {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(WizzConsoConfWizardActivity.this);
			    if (result == null) {
					builder.setIcon(AppResources.DrawableRes.ic_block_black_48dp);
					builder.setTitle(AppResources.StringRes.error);
					// The error message includes the minimum firmware version that the connector
					// requires.
					builder.setMessage(getString(AppResources.StringRes.msg_ecodevconnissue, IHConn_WizzConso.minimumFirmwareVersion));
			    }
			    else {
			    	builder.setIcon(AppResources.DrawableRes.ic_info_outline_black_48dp);
					builder.setTitle(AppResources.StringRes.info);
					// The resolved host name is appended to the success message.
					builder.setMessage(getResources().getString(AppResources.StringRes.msg_ecodevconnok) + result);
			    }
		        builder.setCancelable(false);
		        
				builder.setNeutralButton(getResources().getString(AppResources.StringRes.menu_close), new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int id) {
				    	dialog.dismiss();
				    }
				});
				
			    /* Create the actual alert dialog */
				AlertDialog dialog = builder.create();
				try {
					dialog.show();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
		    }
			else {
				// Inline path: the text is italic on failure and normal on success.
				if (result == null) {
					foundNameView.setText(getString(AppResources.StringRes.msg_ecodevconnissue, IHConn_WizzConso.minimumFirmwareVersion));
					foundNameView.setTypeface(null, Typeface.ITALIC);
				}
				else {
					foundNameView.setText(result);
					foundNameView.setTypeface(null, Typeface.NORMAL);
					// Only a success changes foundName; a failure leaves any earlier value in
					// place.
					foundName = result;
				}
			}
			
		}
	}

}
