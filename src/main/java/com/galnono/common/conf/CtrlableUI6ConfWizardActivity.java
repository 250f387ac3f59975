/*
 * A two-page variant of VeraUI6ConfWizardActivity that supplies its own title and page layouts,
 * and takes its connector short name from IHConn_ctrlableUI6.
 */
package com.galnono.common.conf;

import android.widget.AdapterView;

import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.common.IHApplication;
import com.galnono.common.connectors.IHConn_ctrlableUI6;

public class CtrlableUI6ConfWizardActivity extends VeraUI6ConfWizardActivity implements AdapterView.OnItemSelectedListener {

	@Override
	protected int getTitleRes() {
		return StringRes.pref_ctrlable_wizard;
	}
	
	public static final int[] stepLayouts = {
		LayoutRes.ctrlableui6_step1,
        LayoutRes.ctrlableui6_step2,
    };

    @Override
    protected int[] getPageLayouts() {
        return stepLayouts;
    }

    @Override
    protected String getConnectorShortName() {
        // Each call builds a new IHConn_ctrlableUI6 from the application's IHMain just to read its
        // short name; the cast works only while the application context is an IHApplication.
        return new IHConn_ctrlableUI6(((IHApplication) getApplicationContext()).getIHMain()).getShortName();
    }	

}
