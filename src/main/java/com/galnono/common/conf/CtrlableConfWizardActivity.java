/*
 * A two-page variant of VeraWizardActivity that fixes the title, the page layouts and the
 * connector short name "C5"; the rest of the wizard flow is inherited.
 */
package com.galnono.common.conf;

import android.widget.AdapterView;

import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;

public class CtrlableConfWizardActivity extends VeraWizardActivity implements AdapterView.OnItemSelectedListener {

	@Override
	protected int getTitleRes() {
		return StringRes.pref_ctrlable_wizard;
	}
	
	/**
	 * getPageLayouts returns this array as is, so the wizard shows these layouts in this order.
	 */
	public static final int[] stepLayouts = {
		LayoutRes.ctrlable_step1,
        LayoutRes.ctrlable_step2,
    };

    @Override
    protected int[] getPageLayouts() {
        return stepLayouts;
    }

    @Override
    protected String getConnectorShortName() {
        return "C5";
    }	

}
