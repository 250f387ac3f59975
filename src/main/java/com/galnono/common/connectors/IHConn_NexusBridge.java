/*
 * Connector for a Nexus Bridge unit built on the Vera connector, changing only its identity
 * constants, preference screen, device-id prefix and response check. checkJson accepts a response
 * only if it contains the quoted marker "NEXUS-BRIDGE developers"; otherwise it throws
 * ConnectorException with code 96.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.AppResources;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.NexusBridgeConfWizardActivity;
import com.galnono.common.conf.NexusBridgePrefsFragment;

public class IHConn_NexusBridge extends IHConn_Vera
{
	private static final String TAG = "IH_Conn_NexusBridge";

	public static final String CONN_NAME = "NEXUS BRIDGE";
	public static final String CONN_SHORTNAME = "NB";
	public static final int CONN_DESCRIPTION = AppResources.StringRes.pref_nexusbridge_description;
	public static final Class<?> CONN_WIZARD = NexusBridgeConfWizardActivity.class;
	public static final int CONN_ICON = AppResources.DrawableRes.system_nexusbridge;
	public static int CONN_PREFRESOURCE = AppResources.LayoutIds.prefs_nexusbridge;

	@Override
	public String getName() {
		return CONN_NAME;
	}
	
	@Override
	public String getShortName() {
		return CONN_SHORTNAME;
	}

	@Override
	public String getDescription() {
		return mIHm.getContext().getString(CONN_DESCRIPTION);
	}
	
	@Override
	public Bitmap getIconBitmap() {
		return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
	}

	@Override
	public Class<?> getWizardClass() { 
		return CONN_WIZARD;
	}

	@Override
	protected boolean defaultShowNoRoom() { return true; }
	
	/**
	 * Constructor
	 */
	public IHConn_NexusBridge(IHMain ihm, String prefix)
	{
		super(ihm, prefix);
		prefFragmentClass = NexusBridgePrefsFragment.class;
		// BIG warning here : declared prefix for NexusBridge unit does not change regardless of veraPKDevice
		mPrefix = "NB_"+veraSerial+"_"; 
	}

	/**
	 * Constructor
	 */
	public IHConn_NexusBridge(IHMain ihm)
	{
		this(ihm, null);
	}
	
	@Override
	protected boolean checkJson(String json) throws ConnectorException
	{
		// This is a plain substring search, and the quotes around the marker are part of the text
		// that must match.
		if (!json.contains("\"NEXUS-BRIDGE developers\"")) {
			throw new ConnectorException(this, "Not a Nexus Bridge unit", 96);
		} 
		return true;
	}

}
