/*
 * Connector for a Nexus Nero unit built on the VeraUI6 connector. It changes the identity
 * constants and preference screen and points the inherited auth server, locator URL and OEM code
 * at the Nexus service. checkJson accepts a response only if it contains the skin marker, and
 * otherwise throws a ConnectorException with a localized message and code 96.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.AppResources;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.NexusNeroConfWizardActivity;
import com.galnono.common.conf.NexusNeroPrefsFragment;

public class IHConn_NexusNero extends IHConn_VeraUI6
{
	private static final String TAG = "IH_Conn_NexusNero";

	public static final String CONN_NAME = "NEXUS NERO";
	public static final String CONN_SHORTNAME = "NN";
	public static final int CONN_DESCRIPTION = AppResources.StringRes.pref_nexusnero_description;
	public static final Class<?> CONN_WIZARD = NexusNeroConfWizardActivity.class;
	public static final int CONN_ICON = AppResources.DrawableRes.system_nexusnero;
	public static int CONN_PREFRESOURCE = AppResources.LayoutIds.prefs_nexusnero;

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
	public IHConn_NexusNero(IHMain ihm, String prefix)
	{
		super(ihm, prefix);
		// These fields are set after super(...) returns, so anything the superclass constructor
		// did with them saw its own values.
		veraAuthServer = "environexus-us-oem-autha1.mios.com"; 
		veraLocatorUrl = "https://environexus-us-oem-authd.mios.com/locator/locator/locator"; 
		veraOem = "6"; // Nexus Nero
		prefFragmentClass = NexusNeroPrefsFragment.class;
		// The device-id prefix is built from veraPKDevice as it stands after the superclass
		// constructor.
		mPrefix = "NN_"+veraPKDevice+"_";
	}

	/**
	 * Constructor
	 */
	public IHConn_NexusNero(IHMain ihm)
	{
		this(ihm, null);
	}
	
	@Override
	protected boolean checkJson(String json) throws ConnectorException
	{
		// This is an exact substring match, including the single space after the colon; JSON
		// spaced any other way is rejected.
		if (!json.contains("\"skin\": \"environexus\"")) {
			throw new ConnectorException(this, mIHm.getContext().getString(com.galnono.common.AppResources.StringRes.error_nero_data), 96);
		} 
		return true;
	}
	
}
