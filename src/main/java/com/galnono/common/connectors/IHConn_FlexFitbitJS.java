/*
 * Fitbit connector driven by the FlexFitbitConnector script. It reports its display name, short
 * code, localized description and icon from the constants declared here.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

public class IHConn_FlexFitbitJS extends A_IHConn_Javascript {

	private static final String TAG = "IHConn_FlexFitbitJS";
	public static final String CONN_NAME = "Fitbit";
	public static final String CONN_SHORTNAME = "FF";
	public static final int CONN_DESCRIPTION = AppResources.StringRes.pref_flexfitbit_description;
	public static final int CONN_ICON = AppResources.DrawableRes.flexfitbitconnector;
	public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;
	
	public IHConn_FlexFitbitJS(IHMain ihm, String uniqueId) {
		super(ihm, uniqueId);
	}

	public IHConn_FlexFitbitJS(IHMain ihm) {
		super(ihm, null);
	}

	/**
	 * Base name the superclass uses to locate this connector's script.
	 */
	@Override
	public String getJsFileName() {
		return "FlexFitbitConnector";
	}

	@Override
	public String getName() {
		return CONN_NAME;
	}
	
	@Override
	public String getShortName() {
		return CONN_SHORTNAME;
	}
	
	/**
	 * Resolves the string resource through the main object's context on each call, so the text
	 * follows the current locale.
	 */
	@Override
	public String getDescription() {
		return mIHm.getContext().getString(CONN_DESCRIPTION);
	}

	/**
	 * Decodes the drawable again on each call. A failure that throws is logged and yields null, so
	 * callers must handle a null bitmap.
	 */
	@Override
	public Bitmap getIconBitmap() {
		Bitmap icon = null;
		try {
			icon = BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
		} catch (Exception e) {
			IHUtils.logErrorWithThrowable(TAG, "Could not read connector icon", e);
		}
		return icon;
	}

}
