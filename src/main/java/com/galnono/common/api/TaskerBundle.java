package com.galnono.common.api;

import android.os.Bundle;

/**
 * Keys and validation of the Bundle that the plug-in host passes back to the plug-in as Intent extra.
 */
public final class TaskerBundle
{
	/**
	 * Type of action : 0 for scene, 1 for launch speech reco
	 */
	public static final String ACTION_TYPE_KEY = TaskerBundle.class.getPackage().getName() + ".ACTIONTYPE"; //$NON-NLS-1$

	/**
	 * UniqueId of the device
	 */
	public static final String DEVICE_ID_KEY = TaskerBundle.class.getPackage().getName() + ".DEVICEID"; //$NON-NLS-1$

	/**
	 * Method to verify the content of the bundle are correct.
	 *
	 * @param bundle bundle to verify. May be null, which will always return false.
	 * @return true if the Bundle is valid, false if the bundle is invalid.
	 */
	public static boolean isSatisfied(final Bundle bundle)
	{
		if (null != bundle) {
			// Shall at least contain the action type information
			if (bundle.containsKey(ACTION_TYPE_KEY)) {
				int actionType = bundle.getInt(ACTION_TYPE_KEY);
				if (actionType == 0) {
					// Scene type has to have a deviceID to launch
					return bundle.containsKey(DEVICE_ID_KEY);
				} else if (actionType == 1) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Private constructor prevents instantiation
	 *
	 * @throws UnsupportedOperationException because this class cannot be instantiated.
	 */
	private TaskerBundle()
	{
		throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
	}
}
