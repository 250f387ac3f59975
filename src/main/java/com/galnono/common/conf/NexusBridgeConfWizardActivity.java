/*
 * Vera-style wizard for a Nexus bridge that supplies only its own title, page layouts, discovery
 * call and connector short name; the rest of the flow comes from VeraWizardActivity, which calls
 * these overrides.
 */
package com.galnono.common.conf;

import android.widget.AdapterView;

import com.galnono.common.AppResources;
import com.galnono.common.common.IHApplication;
import com.galnono.common.connectors.IHConn_NexusBridge;
import com.galnono.common.connectors.vera.DiscoverResponse;

public class NexusBridgeConfWizardActivity extends VeraWizardActivity implements AdapterView.OnItemSelectedListener {

	public static final int[] nexusBridgeSteps = 
            new int[]{
                AppResources.LayoutRes.nexusbridge_step1,
                AppResources.LayoutRes.nexusbridge_step2
            };
	
	@Override
	protected int getTitleRes() {
		return AppResources.StringRes.pref_nexusbridge_wizard;
	}
	
	@Override
	protected int[] getPageLayouts() {
		return nexusBridgeSteps;
	}
	
	@Override
	protected DiscoverResponse discover(String host) {
		// Discovery for this device type goes through the Nexus bridge connector's own Vera
		// discovery for the given host.
		return IHConn_NexusBridge.discoverVera(host);
	}
	
	@Override
	protected String getConnectorShortName() {
		// A connector instance is built only to read its short name.
		IHConn_NexusBridge c = new IHConn_NexusBridge(((IHApplication) getApplicationContext()).getMain());
		return c.getShortName();
	}
}
