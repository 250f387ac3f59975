/*
 * Reuses the Vera UI6 discovery wizard with its own layouts, title and connector short name, and
 * checks the saved connector in the background. verifyConnector shows a dialog that cannot be
 * cancelled, launches ValidateTask and returns false at once. ValidateTask calls getUserData2 on a
 * ZNXT connector built for the given id. On failure it wipes a new connector's preferences, shows
 * the error and finishes cancelled after OK is pressed. On success it registers a new connector
 * and finishes with RESULT_OK.
 */
package com.galnono.common.conf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.AdapterView;

import com.galnono.common.AppResources;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.connectors.ConnectorException;
import com.galnono.common.connectors.IHConn_ZNXT;

public class ZNXTConfWizardActivity extends VeraUI6ConfWizardActivity implements AdapterView.OnItemSelectedListener {

	/**
	 * Returned by the getPageLayouts override in place of the parent's stepIds.
	 */
	public static final int[] stepIds2 = {AppResources.LayoutRes.znxt_step1, AppResources.LayoutRes.znxt_step2} ;
	
	@Override
    protected int getTitleRes() {
    	return AppResources.StringRes.pref_znxt_wizard;
    }
	
	@Override
    protected int[] getPageLayouts() {
    	return stepIds2;
    }
    
    @Override
    protected String getConnectorShortName() {
		return new IHConn_ZNXT(((IHApplication) getApplicationContext()).getIHMain()).getShortName();
	}

	@Override
    protected boolean verifyConnector(String connectorUniqueId, boolean limitConnector) {
    	// The final false makes the dialog non-cancelable, so validation cannot be dismissed while
    	// it runs.
    	progressDialog2 = ProgressDialog.show(ZNXTConfWizardActivity.this, "", 
    			getResources().getString(AppResources.StringRes.pref_validation_progress), false, false);
    	
    	new ValidateTask().launch(connectorUniqueId);
    	
    	// Returns false at once; the outcome is delivered later by ValidateTask, which itself sets
    	// the result and finishes.
    	return false;
    }
	
	// ============ Connection Validation Task ============
	
	public class ValidateTask extends IHAsyncTask {
		
		@Override
		protected Object doInBackground(Object... params) {
			return validateConnection(params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			showValidationResult((ConnectorException) result);
		}
		
		/**
		 * Returns the ConnectorException instead of throwing it, so the failure reaches
		 * onPostExecute; null means success.
		 */
		protected ConnectorException validateConnection(Object... params) {
		    String uniqueId = (String) params[0];
		    
		    IHConn_ZNXT connector = new IHConn_ZNXT(((IHApplication) getApplicationContext()).getIHMain(), uniqueId);
		    
		    try {
		    	connector.getUserData2(true);
		    	return null;
		    }
		    catch (ConnectorException ex) {
		    	return ex;
		    }
		}
		
		protected void showValidationResult(ConnectorException result) {
			if (progressDialog2 != null) {
				try {
					progressDialog2.dismiss();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			if (result != null) {
				// Only a new connector's stored settings are wiped after a failure; reconfiguring
				// an existing one keeps them.
				if (isNewConnector) {
					// Delete connector preferences for UUID
					SharedPreferences editor = getSharedPreferences(connId, Context.MODE_PRIVATE);
					if (editor != null) editor.edit().clear().commit();
				}
			
			    AlertDialog.Builder builder = new AlertDialog.Builder(ZNXTConfWizardActivity.this);
			    builder.setIcon(AppResources.DrawableRes.ic_block_black_48dp)
				       .setTitle(AppResources.StringRes.error)
				       .setMessage(result.getConnectorError().errorMessage)
				       .setCancelable(false)
				       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				           @Override
				           public void onClick(DialogInterface dialog, int id) {
				        	   dialog.dismiss();
				        	   // The activity closes as cancelled only after the user presses OK
				        	   // on the error.
				        	   setResult(Activity.RESULT_CANCELED);
				        	   finish();
				           }
				       });

				AlertDialog alert = builder.create();
				alert.show();
			}
			else {
				if (isNewConnector) {
					// A new connector is registered only after validation has succeeded.
					PrefsCommon.addConnectorPref(ZNXTConfWizardActivity.this, connId, false);
				}

				setResult(Activity.RESULT_OK);
				finish();
			}
		}
		
		
	}
	
}
