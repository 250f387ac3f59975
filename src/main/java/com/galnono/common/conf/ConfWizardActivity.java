/*
 * Runs a multi-page connector setup wizard built on a ViewFlipper. onCreate reads the connector id
 * and short name from the launching intent, inflates every layout returned by getPageLayouts into
 * the flipper, and wires the Next, Previous and Cancel buttons. Next moves one page forward and
 * calls onReadyToFinish on arriving at the last page. On the last page, Next runs validateAndSave,
 * which checks the entered name, registers a new connector through PrefsCommon, checks the license
 * connector limit, then calls prepareConnector and verifyConnector. The activity closes with
 * RESULT_OK only when validateAndSave returns true.
 */
package com.galnono.common.conf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.galnono.common.AppResources;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.activities.KioskActivity;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.LiteVersionDialog;
import com.galnono.common.license.LicenseManager;

public abstract class ConfWizardActivity extends KioskActivity implements DialogInterface.OnClickListener {

    protected ViewFlipper flipper = null;
    protected Button nextButton;
    protected Button prevButton;
    protected Button cancelButton;

    /**
     * A null value means the wizard is creating a connector; validateAndSave then takes the id
     * from getEnteredName.
     */
    protected String connId = null; // Name of connector being edited
    protected String shortName = null;
    /**
     * Set to true in onCreate when no usable "connid" extra exists. It decides whether
     * validateAndSave adopts the entered name and registers it.
     */
    protected boolean isNewConnector = false; // Initialized as false
	/**
	 * Cleared when the active connector count reaches the license status value; nothing in this
	 * class sets it back to true.
	 */
	protected boolean connLimitOk = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mKioskAllowBack = true;

        // If the intent carries no extras, getExtras() returns null and the call throws; the catch
        // then treats the launch as a new connector.
        try {
        	shortName = getIntent().getExtras().getString("shortname");
            connId = getIntent().getExtras().getString("connid");
            isNewConnector = false;
        } catch (Exception e) {
            connId = null;
        }
        // Also covers extras that exist but lack "connid", where getString returns null.
        if (connId == null) {
            isNewConnector = true;
        }

        setContentView(LayoutRes.activity_boxconfwizard);

        flipper = findViewById(IdRes.wizard_flipper);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Pages enter the flipper in array order, so the first layout is child 0 and is shown
        // first. Each page is inflated with attachToRoot false so it takes layout params from the
        // flipper before addView.
        int[] layoutIds = getPageLayouts();
        for (int id : layoutIds) {
            View page = inflater.inflate(id, flipper, false);
            flipper.addView(page);
        }

        nextButton = findViewById(IdRes.btn_action_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The activity finishes with RESULT_OK only when validation passes. When
                // validation fails, the wizard stays on the last page unless one of its error
                // dialogs or the empty-name case closes it.
                if (isLastPage()) {
                    if (validateAndSave()) {
                        // We are done!
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                } else {
                    flipper.showNext();
                    updateButtons();
                    // Fires each time Next reaches the last page, but not when Previous is used.
                    // In a one-page wizard the first page is already the last, so this hook is
                    // never reached.
                    if (isLastPage()) {
                        onReadyToFinish();
                    }
                }
            }
        });

        prevButton = findViewById(IdRes.btn_action_prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isFirstPage()) {
                    // Same as cancel
                	beforeFinish();
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    flipper.showPrevious();
                    updateButtons();
                }
            }
        });

        cancelButton = findViewById(IdRes.btn_action_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	beforeFinish();
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        updateButtons();

    }

    protected boolean isFirstPage() {
        return (flipper.getDisplayedChild() == 0);
    }

    /**
     * Example: with 3 pages the children are 0..2, so this holds only while child 2 is displayed.
     */
    protected boolean isLastPage() {
        return (flipper.getDisplayedChild() == flipper.getChildCount() - 1);
    }

    /**
     * Called after every page change. It enables Previous only away from the first page, labels
     * Next as finish on the last page, and sets the title to the title string plus the position,
     * e.g. "Title 2/3" on the second of three pages.
     */
    protected void updateButtons() {
        if (isFirstPage()) {
            nextButton.setText(StringRes.button_next);
            prevButton.setEnabled(false);
        } else {
            prevButton.setEnabled(true);
        }

        if (isLastPage()) {
            nextButton.setText(StringRes.button_finish);
        } else {
            nextButton.setText(StringRes.button_next);
        }

        // getDisplayedChild is zero-based, hence the +1.
        setTitle(getResources().getString(getTitleRes()) + " " + (flipper.getDisplayedChild()+1) + "/" + flipper.getChildCount());
    }

    // Abstract methods, subclasses have to implement them
    protected abstract int getTitleRes();
    protected abstract int[] getPageLayouts();
    protected abstract String getEnteredName();
    protected abstract void prepareConnector();
    protected abstract void onReadyToFinish();

    /**
     * By default, a new connector is passed to addConnectorPref with false and canAdd is returned
     * unchanged. validateAndSave returns whatever this gives back.
     */
    protected boolean verifyConnector(String savedConnId, boolean canAdd) {
        if (isNewConnector) {
            PrefsCommon.addConnectorPref(this, savedConnId, false);
        }
        return canAdd;
    }
    
    /**
     * Empty hook, run before a cancel and at the start of validateAndSave, so subclasses can store
     * pending edits.
     */
    protected void beforeFinish() { }

    protected boolean validateAndSave() {
        // Save pending changes
        beforeFinish();

        // When finishing, save connector name
        String newId = getEnteredName();
        // For an existing connector, a non-null entered name that differs from connId is refused:
        // the error dialog's OK cancels the whole wizard. A null entered name keeps the current
        // connId.
        if (isNewConnector) {
        	connId = newId;
        } else if (newId != null && !newId.equals(connId)){
        	// USER WANTED TO CHANGE ID BUT EXISTING ID WAS USED
			AlertDialog.Builder builder = new AlertDialog.Builder(this);     
	   		builder.setIcon(AppResources.DrawableRes.ic_block_black_48dp)
	   			.setTitle(StringRes.error)
	   			.setMessage(StringRes.msg_existingbox)
	   			.setCancelable(false)
	   			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						ConfWizardActivity.this.setResult(RESULT_CANCELED);
						ConfWizardActivity.this.finish();
					}
				});
	   		builder.create().show();
	   		return false;
        }
        
        // An id containing "/" is refused the same way for both new and existing connectors.
        if (connId != null && connId.contains("/")) {
        	// ID CANNOT CONTAIN "/"
			AlertDialog.Builder builder = new AlertDialog.Builder(this);     
	   		builder.setIcon(AppResources.DrawableRes.ic_block_black_48dp)
	   			.setTitle(StringRes.error)
	   			.setMessage(StringRes.msg_badconnid)
	   			.setCancelable(false)
	   			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						ConfWizardActivity.this.setResult(RESULT_CANCELED);
						ConfWizardActivity.this.finish();
					}
				});
	   		builder.create().show();
	   		return false;
        }
        

        if (isNewConnector) {
        	// A new connector with no entered name cancels the wizard without showing a dialog.
        	if (connId == null) { // No name has been entered
        		setResult(RESULT_CANCELED);
                finish();
                return false;
        	}
        	
        	// A return value of 1 from addConnectorPref is handled as an id that already exists:
        	// the error dialog's OK cancels the wizard.
        	if (PrefsCommon.addConnectorPref(this, connId, true) == 1) {
        		// TWO BOXES CANNOT HAVE SAME IDS
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);     
    	   		builder.setIcon(AppResources.DrawableRes.ic_block_black_48dp)
    	   			.setTitle(StringRes.error)
    	   			.setMessage(StringRes.msg_duplicatebox)
    	   			.setCancelable(false)
    	   			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {		
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						dialog.dismiss();
    						ConfWizardActivity.this.setResult(RESULT_CANCELED);
    						ConfWizardActivity.this.finish();
    					}
    				});
    	   		builder.create().show();
    	   		return false;
        	}
        }
		boolean canAdd = true;
		// The limit is the value of getLicenseStatus(). For example, with a status of 2 and 2
		// active connectors, the lite version dialog appears and canAdd becomes false.
		// prepareConnector still runs, and verifyConnector receives false.
		if (((IHApplication) getApplicationContext()).getIHMain().getActiveConnectorsCount() >= LicenseManager.getInstance().getLicenseStatus()) {
			connLimitOk = false;
			new LiteVersionDialog(ConfWizardActivity.this, StringRes.liteversion_nbconn).show();
			canAdd = false;
		}
        prepareConnector();
        
        return verifyConnector(connId, canAdd);
    }

    /**
     * Listener for dialogs that are given this activity: it dismisses the dialog and finishes with
     * RESULT_OK. The dialogs built in this file use their own listeners instead.
     */
    public void onClick(DialogInterface dialog, int button) {
        dialog.dismiss();

        setResult(RESULT_OK);
        finish();
    }

}
