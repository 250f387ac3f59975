/*
 * Defines the Harmony connector's identity and presentation: name, short name, description, icon
 * and wizard class. Device handling is inherited from A_IHConn_Javascript, which is given the
 * script name from getJsFileName.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

public class IHConn_HarmonyJS extends A_IHConn_Javascript {
	private final static String TAG = "IHConn_HarmonyJS";
	
	//**************************
	//***Connector properties***
	public static final String CONN_NAME = "Logitech Harmony";
	public static final String CONN_SHORTNAME = "HAR";
	public static final int CONN_DESCRIPTION = R.string.pref_harmony_description;
	public static final int CONN_ICON = R.drawable.system_harmony;
	public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;

	/**
	 * Default constructor for new connector instance.
	 * @param ihmain
	 */
	public IHConn_HarmonyJS(IHMain ihmain) { this(ihmain, null); }
		
	/**
	 * Constructor for a connector instance.
	 * @param ihmain
	 * @param uniqueId
	 */
	public IHConn_HarmonyJS(IHMain ihmain, String uniqueId) { super(ihmain, uniqueId); }

	/**
	 * The script base name handed to A_IHConn_Javascript.
	 */
	@Override
	public String getJsFileName() { return "HarmonyConnector"; }

	@Override
	public String getName() { return CONN_NAME; }

	@Override
	public String getShortName() { return CONN_SHORTNAME; }

	@Override
	public String getDescription() { return mIHm.getContext().getString(CONN_DESCRIPTION); }

	/**
	 * Decoding errors are logged and null is returned instead of an exception reaching the caller.
	 */
	@Override
	public Bitmap getIconBitmap() {
		Bitmap bmp = null;

		try {
			bmp = BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
		} catch (Exception ex) {
			IHUtils.logErrorWithThrowable(TAG, "Could not read connector icon", ex);
		}

		return bmp;
	}
}
