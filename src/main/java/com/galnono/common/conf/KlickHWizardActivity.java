/*
 * Validates a klickH connector for the wizard's chosen box in the background and ends the wizard
 * with the outcome. verifyConnector puts up a progress dialog, starts ValidationTask and returns
 * false at once. The task's background step asks the connector for user data. Its UI step
 * dismisses the progress dialog, then either shows an error and cancels, or registers a new
 * connector and returns RESULT_OK. The overridden getters supply the page layouts, title and short
 * name to the base wizard.
 */
package com.galnono.common.conf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.AdapterView;

import com.galnono.common.AppResources;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.connectors.ConnectorException;
import com.galnono.common.connectors.IHConn_klickH;

public class KlickHWizardActivity extends VeraUI6ConfWizardActivity implements AdapterView.OnItemSelectedListener {
    public static final int[] stepLayouts = {AppResources.LayoutRes.klickh_step1, AppResources.LayoutRes.klickh_step2};


    @Override
    protected int getTitleRes() {
        return AppResources.StringRes.pref_klickh_wizard;
    }

    @Override
    protected int[] getPageLayouts() {
        return stepLayouts;
    }
	
	@Override
	protected String getConnectorShortName() {
		// Use the connector definition to get short name
		IHConn_klickH connector = new IHConn_klickH(((IHApplication) getApplicationContext()).getMain());
		return connector.getShortName();
	}
		
	@Override
	protected boolean verifyConnector(String boxUniqueId, boolean isLocal) {
		// Kept in the inherited progressDialog2 field so applyResult can dismiss it from the task;
		// it is not cancelable, so the user waits for the result.
		progressDialog2 = ProgressDialog.show(KlickHWizardActivity.this, "", getResources().getString(AppResources.StringRes.pref_validation_progress), false, false);
		new ValidationTask().launch(boxUniqueId);	
		// Returns false without waiting; ValidationTask delivers the outcome later and finishes
		// the activity itself.
		return false;
	}
	
	
	/* ***** VALIDATIONTASK ***** */

    public class ValidationTask extends IHAsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            // The exception is returned rather than thrown, so onPostExecute receives it as the
            // result and can report it.
            ConnectorException ce = connect(params);
            return ce;
        }

        @Override
        protected void onPostExecute(Object result) {
            applyResult((ConnectorException) result);
        }

        protected ConnectorException connect(Object... params) {
            String boxUniqueId = (String) params[0];

            // Validate connector
            IHConn_klickH connector = new IHConn_klickH(((IHApplication) getApplicationContext()).getMain(), boxUniqueId);
            try {
                // Success means only that this call did not throw a ConnectorException; its return
                // value is ignored.
                connector.getUserData2(true);
            } catch (ConnectorException e) {
                return e;
            }

            return null;
        }

        protected void applyResult(ConnectorException ce) {
            // Hide progress dialog on UI thread
            if (progressDialog2 != null)
                try {
                    // Dismiss can fail if the window is already gone; the failure is only printed,
                    // so the result is still applied.
                    progressDialog2.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            if (ce != null) {
                if (isNewConnector) {
                    // On failure, the preference file of a newly created connector is cleared so
                    // no half-configured entry remains. An existing connector's settings are left
                    // untouched.
                    SharedPreferences p = getSharedPreferences(connId, MODE_PRIVATE); // Wipe
                    if (p != null)
                        p.edit().clear().commit();
                }
                AlertDialog.Builder b = new AlertDialog.Builder(KlickHWizardActivity.this);
                // Not cancelable, so the only way out is OK, which returns RESULT_CANCELED and
                // closes the wizard.
                b.setIcon(AppResources.DrawableRes.ic_block_black_48dp).setTitle(AppResources.StringRes.error).setMessage(ce.getConnectorError().errorMessage).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
                AlertDialog dialog = b.create();
                dialog.show();
                // Returning here keeps the success path below from also finishing the activity.
                return;
            } else {
                if (isNewConnector)
                    PrefsCommon.addConnectorPref(KlickHWizardActivity.this, connId, false);
            }

            // If we arrive here, it's good, we can finish
            setResult(RESULT_OK);
            finish();
        }
    }
}
