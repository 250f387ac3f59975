/*
 * Base activity for a multi-step wizard whose pages are the children of a ViewFlipper. onCreate
 * reads the "shortname" and "connid" extras; a missing id marks a new box. It then wires next,
 * previous and cancel buttons, which move the flipper and call updateButtons to refresh labels and
 * the "n/total" title. Next on the last page calls tryFinish. tryFinish builds the id, refuses a
 * changed id for an existing box, rejects duplicates for a new box, checks the licensed connector
 * count, and then saves through prepareConnector. Subclasses supply the id, saving, title and
 * last-step hooks.
 */
package com.galnono.common.conf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.galnono.common.AppResources;
import com.galnono.common.activities.KioskActivity;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.LiteVersionDialog;
import com.galnono.common.license.LicenseManager;

/**
 * Base activity hosting a multi-step wizard
 */
abstract public class WizardActivity extends KioskActivity {
    protected Button nextButton;
    protected Button prevButton;
    protected Button cancelButton;

    protected ViewFlipper wizardFlipper = null;

    /**
     * Null until known for a new box; assigned from buildConnectionId in tryFinish.
     */
    protected String connectionId = null;
    protected String shortName = null;
    protected boolean isNewBox = false;
    /**
     * Set to false once the license limit blocks finishing; never set back to true here.
     */
    protected boolean proceedAllowed = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mKioskAllowBack = true;

        // getExtras() returns null when the intent has no extras; the resulting exception lands in
        // the catch and the box is treated as new.
        try {
            shortName = getIntent().getExtras().getString("shortname");
            connectionId = getIntent().getExtras().getString("connid");
            isNewBox = false;
        } catch (Exception e) {
            // Definitely a new box
            connectionId = null;
        }

        // Also covers extras that exist but carry no "connid", since getString then returns null.
        if (connectionId == null) {
            isNewBox = true;
        }

        setContentView(AppResources.LayoutRes.activity_boxconfwizard);
        wizardFlipper = (ViewFlipper)findViewById(AppResources.IdRes.wizard_flipper);
        // Runs after the flipper is bound but before the buttons are looked up, so overrides must
        // not touch the buttons.
        onViewsBound();

        nextButton = (Button)findViewById(AppResources.IdRes.btn_action_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page the activity closes with RESULT_OK only when tryFinish returns
                // true; otherwise it stays open.
                if (isLastStep()) {
                    //Finish
                    if (tryFinish()) {
                        setResult(RESULT_OK);
                        finish();
                    }
                } else {
                    wizardFlipper.showNext();
                    updateButtons();
                    // Fires only when moving forward into the last page, not when a one-page
                    // wizard opens.
                    if (isLastStep()) onLastStepReached();
                }
            }
        });
        prevButton = (Button)findViewById(AppResources.IdRes.btn_action_prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previous on the first page acts as cancel.
                if (isFirstStep()) {
                    //Cancel
                    onLeave();
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    wizardFlipper.showPrevious();
                    updateButtons();
                }
            }
        });
        cancelButton = (Button)findViewById(AppResources.IdRes.btn_action_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLeave();
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        updateButtons();
    }

    protected void onViewsBound() {

    }

    protected boolean isFirstStep() {
        // Index 0 is the first page.
        return wizardFlipper.getDisplayedChild() == 0;
    }

    protected boolean isLastStep() {
        // With 3 pages the last index is 2.
        return wizardFlipper.getDisplayedChild() == wizardFlipper.getChildCount()-1;
    }

    /**
     * In a one-page wizard both branches apply: previous is disabled and next reads finish.
     */
    protected void updateButtons() {
        if (isFirstStep()) {
            nextButton.setText(AppResources.StringRes.button_next);
            prevButton.setEnabled(false);
        } else {
            prevButton.setEnabled(true);
        }

        if (isLastStep()) {
            //Finish
            nextButton.setText(AppResources.StringRes.button_finish);
        } else {
            nextButton.setText(AppResources.StringRes.button_next);
        }

        // For example, the second of three pages gives the title followed by " 2/3".
        setTitle(getResources().getString(getTitleRes())+" "+(wizardFlipper.getDisplayedChild()+1)+"/"+wizardFlipper.getChildCount());
    }

    /** Called when the wizard is left through cancel or finish */
    protected void onLeave() {

    }

    /** Tries to finish the wizard */
    protected boolean tryFinish() {
        boolean canProceed = false;
        // onLeave runs before any check, even when finishing is then refused.
        onLeave();

        String wizConnectionId = buildConnectionId();
        // A new box takes the built id, null included.
        if (isNewBox) {
            connectionId = wizConnectionId;
        } else {
            // A null built id is let through for an existing box.
            if (wizConnectionId != null && !wizConnectionId.equals(connectionId)) {
                // Cannot change box ID
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(AppResources.DrawableRes.ic_block_black_48dp)
                        .setTitle(AppResources.StringRes.error)
                        .setMessage(AppResources.StringRes.msg_existingbox)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                WizardActivity.this.setResult(RESULT_CANCELED);
                                WizardActivity.this.finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                // Returns false, so the caller keeps the activity; the dialog's OK button later
                // finishes it with RESULT_CANCELED.
                return canProceed;
            }
        }

        // The first registration call passes true; a result of 1 is shown as a duplicate box and
        // nothing is saved.
        if (isNewBox && PrefsCommon.addConnectorPref(this, connectionId, true) == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(AppResources.DrawableRes.ic_block_black_48dp)
                    .setTitle(AppResources.StringRes.error)
                    .setMessage(AppResources.StringRes.msg_duplicatebox)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            WizardActivity.this.setResult(RESULT_CANCELED);
                            WizardActivity.this.finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // Check if connector has room; the connector is stored anyway
            if (((IHApplication)getApplicationContext()).getIhMain().getActiveConnectorsCount() >= LicenseManager.getInstance().getLicenseStatus()) {
                proceedAllowed = false;
                LiteVersionDialog ld = new LiteVersionDialog(this, AppResources.StringRes.liteversion_nbconn);
                ld.show();
                canProceed = false;
            } else {
                canProceed = true;
            }

            // Saving runs whether or not the license check passed.
            prepareConnector();

            if (isNewBox) {
                // The second registration call, with false, happens only after the connector's
                // prefs are written.
                PrefsCommon.addConnectorPref(this, connectionId, false);
            }
        }

        // True only when the license check passed.
        return canProceed;
    }

    /** Build connector unique id given the wizard values */
    protected abstract String buildConnectionId();

    /** Called when the wizard is accepted, before leaving */
    protected abstract void prepareConnector();

    /** Gets title string resource id */
    protected abstract int getTitleRes();

    /** Called on entering the last step */
    protected abstract void onLastStepReached();
}
