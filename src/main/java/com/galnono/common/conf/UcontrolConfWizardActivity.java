/*
 * Wizard for a uControl connector built on the VeraUI6 flow, with verification done in the
 * background. verifyConnector shows a non-cancelable progress dialog, starts UcontrolValidateTask
 * with the host and returns false. The task calls getUserData2 and returns the ConnectorException
 * it caught, or null. showResult either wipes a new connector's preferences and shows an error
 * dialog that finishes with RESULT_CANCELED, or registers a new connector and finishes with
 * RESULT_OK.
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
import com.galnono.common.connectors.IHConn_Ucontrol;

public class UcontrolConfWizardActivity extends VeraUI6ConfWizardActivity implements AdapterView.OnItemSelectedListener {

	public static final int[] ucontrolSteps = 
            new int[]{
                AppResources.LayoutRes.ucontrol_step1,
                AppResources.LayoutRes.ucontrol_step2
            };
	
	@Override
	protected int getTitleRes() {
		return AppResources.StringRes.pref_ucontrol_wizard;
	}
	
	@Override
	protected int[] getPageLayouts() {
		return ucontrolSteps;
	}
	
	@Override
	protected String getConnectorShortName() {
		IHConn_Ucontrol c = new IHConn_Ucontrol(((IHApplication) getApplicationContext()).getMain());
		return c.getShortName();
	}
	
	@Override
    protected boolean verifyConnector(String host, boolean https) {
        progressDialog2 = ProgressDialog.show(this, "", getResources().getString(AppResources.StringRes.pref_validation_progress), false, false);
        new UcontrolValidateTask().launch(host);
        // False tells the caller verification is still pending; showResult later finishes the
        // activity in both outcomes.
        return false;
    }
	
	public class UcontrolValidateTask extends IHAsyncTask {
    	@Override
    	protected Object doInBackground(Object[] params) {
    		return validate(params);
    	}
    	
    	protected ConnectorException validate(Object... params) {
    		String host = (String) params[0];
            IHConn_Ucontrol conn = new IHConn_Ucontrol(((IHApplication) getApplicationContext()).getMain(), host);
            // A null result signals success; catching the exception here lets it reach the UI
            // thread through onPostExecute.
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
                
                android.support.v7.app.AlertDialog.Builder builder2 = new android.support.v7.app.AlertDialog.Builder(UcontrolConfWizardActivity.this);
                // Not cancelable, so pressing OK is the only exit, and it closes the wizard with
                // RESULT_CANCELED.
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
        			PrefsCommon.addConnectorPref(UcontrolConfWizardActivity.this, connId, false);
        		
        		// On success the wizard closes straight away with RESULT_OK.
        		setResult(RESULT_OK);
                finish(); // Leave activity.
        	}
        }
    }
}
