/*
 * Flower Power connector driven by the FlowerPowerConnector script. It reports its display name,
 * short code, localized description and icon from the constants declared here.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

public class IHConn_FlowerPowerJS extends A_IHConn_Javascript {

	private static final String TAG = "IH_Conn_FlowerPowerJS";
	public static final String CONN_NAME = "Flower Power";
	public static final String CONN_SHORTNAME = "FP";
	public static final int CONN_DESCRIPTION = AppResources.StringRes.pref_flowerpower_description;
	public static final int CONN_ICON = AppResources.DrawableRes.flowerpowerconnector;
	public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;
	
	public IHConn_FlowerPowerJS(IHMain ihm, String uniqueId) {
		super(ihm, uniqueId);
	}

	public IHConn_FlowerPowerJS(IHMain ihm) {
		super(ihm, null);
	}

	/**
	 * Base name the superclass uses to locate this connector's script.
	 */
	@Override
	public String getJsFileName() {
		return "FlowerPowerConnector";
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
	 * Looks up the description string through the main object's context at call time, not when the
	 * class loads.
	 */
	@Override
	public String getDescription() {
		return mIHm.getContext().getString(CONN_DESCRIPTION);
	}

	/**
	 * Decodes the drawable again on each call. Any exception is logged under this class's tag and
	 * the method returns null, so callers must allow for a missing bitmap.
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
