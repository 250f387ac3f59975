/*
 * Wizard for a Nexus Nero connector that reuses the VeraUI6 flow but replaces connector
 * verification with a background check. verifyConnector shows a non-cancelable progress dialog,
 * launches NexusNeroValidateTask with the host and returns false. The task calls getUserData2 and
 * hands back the ConnectorException, or null on success. showResult then either clears a new
 * connector's preferences and shows an error dialog that ends the activity with RESULT_CANCELED,
 * or registers a new connector and ends with RESULT_OK.
 */
package com.galnono.common.conf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.AdapterView;

import com.galnono.common.AppResources;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.connectors.ConnectorException;
import com.galnono.common.connectors.IHConn_NexusNero;

public class NexusNeroConfWizardActivity extends VeraUI6ConfWizardActivity implements AdapterView.OnItemSelectedListener {

	public static final int[] nexusNeroSteps = 
            new int[]{
                AppResources.LayoutRes.nexusnero_step1,
                AppResources.LayoutRes.nexusnero_step2
            };
	
	@Override
	protected int getTitleRes() {
		return AppResources.StringRes.pref_nexusnero_wizard;
	}
	
	@Override
	protected int[] getPageLayouts() {
		return nexusNeroSteps;
	}
	
	@Override
	protected String getConnectorShortName() {
		IHConn_NexusNero c = new IHConn_NexusNero(((IHApplication) getApplicationContext()).getMain());
		return c.getShortName();
	}
	
	@Override
    protected boolean verifyConnector(String host, boolean https) {
        progressDialog2 = ProgressDialog.show(this, "", getResources().getString(AppResources.StringRes.pref_validation_progress), false, false);
        new NexusNeroValidateTask().launch(host);
        // Returns false at once; the outcome is reported later from showResult, which also
        // finishes the activity.
        return false;
    }
	
	public class NexusNeroValidateTask extends IHAsyncTask {
    	@Override
    	protected Object doInBackground(Object[] params) {
    		return validate(params);
    	}
    	
    	protected ConnectorException validate(Object... params) {
    		String host = (String) params[0];
    		IHConn_NexusNero conn = new IHConn_NexusNero(((IHApplication) getApplicationContext()).getMain(), host);
            // Null means success; the exception is returned rather than thrown, so onPostExecute
            // receives it on the UI thread.
            ConnectorException res = null;
            try {
                conn.getUserData2(true);
            } catch (ConnectorException ce) {
                res = ce;
            }
            return res;
    	}
    	
        @Override
        protected void onPostExecute(Object res) {
        	showResult((ConnectorException) res);
        }
        
        protected void showResult(ConnectorException res) {
        	if(progressDialog2 != null) { try {progressDialog2.dismiss();} catch (Exception e) { e.printStackTrace(); } }
        	if(res != null) {
        		// Validation failed; don't keep connector.
                if(isNewConnector) {
                    SharedPreferences settings = getSharedPreferences(connId, Context.MODE_PRIVATE);
                    if(settings != null)
                    	settings.edit().clear().commit();
                }
                
                android.support.v7.app.AlertDialog.Builder builder2 = new android.support.v7.app.AlertDialog.Builder(NexusNeroConfWizardActivity.this);
                // The dialog is not cancelable, so the only way out is OK, which closes the wizard
                // with RESULT_CANCELED.
                builder2.setIcon(AppResources.DrawableRes.ic_block_black_48dp).setTitle(AppResources.StringRes.error).setMessage(res.getConnectorError().errorMessage).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        setResult(RESULT_CANCELED);
                        finish(); // Leave activity.
                    }
                });
                builder2.create().show();
        	}
        	else {
        		// Ok; activate connector.
        		if(isNewConnector)
        			PrefsCommon.addConnectorPref(NexusNeroConfWizardActivity.this, connId, false);
        		
        		// Success needs no dialog; the wizard closes straight away with RESULT_OK.
        		setResult(RESULT_OK);
                finish(); // Leave activity.
        	}
        }
    }
}
