/*
 * Demo connector whose behaviour comes from the script named by getJsFileName; it supplies only
 * that name and its descriptive constants.
 */
package com.galnono.common.connectors;

import com.galnono.common.AppResources;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

public class IHConn_DemoJS extends A_IHConn_Javascript {

	private static final String TAG = "IH_Conn_DemoJS";
	public static final String CONN_NAME = "Demo (script)";
	public static final String CONN_SHORTNAME = "DE";
	public static final int CONN_DESCRIPTION = AppResources.StringRes.pref_demo_description;
	public static int CONN_ICON = AppResources.DrawableRes.demo_icon;
	public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;
	
	public IHConn_DemoJS(IHMain ihm, String uniqueId) {
		super(ihm, uniqueId);
	}

	public IHConn_DemoJS(IHMain ihm) {
		super(ihm, null);
	}

	/**
	 * The name, short name, description and icon getters are not overridden here, so their results
	 * come from the superclass and not from these constants.
	 */
	@Override
	public String getJsFileName() {
		return "DemoConnector";
	}

}
