/*
 * Thermostat variant of the Netatmo wizard: it asks for the "app_thermostat" scope, uses its own
 * page layouts and names connectors "NT_" plus the station id.
 */
package com.galnono.common.conf;

import com.galnono.common.AppResources;

public class NetatmoThermostatConfWizardActivity extends NetatmoConfWizardActivity {

	@Override
	protected String getScope() {
		return "app_thermostat";
	}
	
	@Override
	protected int[] getPageLayouts() {
		return new int[]{
                AppResources.LayoutRes.netatmotherm_step1,
                AppResources.LayoutRes.netatmotherm_step2,
            };
	}

	@Override
	protected String getEnteredName() {
		return selectedDevice != null ? "NT_"+selectedDevice._id : null;
	}
}
