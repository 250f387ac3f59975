/*
 * Defines the Smart Board Sensors connector on top of A_IHConn_Javascript; its only logic is
 * identity data plus the script name "SBSConnector" from getJsFileName. The single-argument
 * constructor calls the superclass with a null prefix. When the icon resource cannot be decoded,
 * the exception is logged and getIconBitmap returns null, so callers must handle a missing bitmap.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

public class IHConn_SBSJS extends A_IHConn_Javascript
{			
	private static final String TAG = "IH_Conn_SBSJS";
	
	public static final String CONN_NAME = "Smart Board Sensors";
	public static final String CONN_SHORTNAME = "SBS";
	public static final int CONN_DESCRIPTION = AppResources.StringRes.pref_sbs_description;
	public static final int CONN_ICON = AppResources.DrawableRes.sbsconnector;
	public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;
	
	/**
	 * Constructor
	 */
	public IHConn_SBSJS(IHMain ihm, String prefix) 
	{
		super(ihm, prefix);
	}
	
	/**
	 * Constructor
	 */
	public IHConn_SBSJS(IHMain ihm) 
	{
		super(ihm, null);
	}
	
	@Override
	public String getJsFileName()
	{
		return "SBSConnector";
	}
	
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
		Bitmap ret = null;
		try {
			ret = BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
		} catch (Exception e) {
			IHUtils.logErrorWithThrowable(TAG, "Could not read connector icon", e);
		}
		return ret; 
	}
}
