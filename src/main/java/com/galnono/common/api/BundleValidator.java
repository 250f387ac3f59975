package com.galnono.common.api;

import android.content.Intent;
import android.os.Bundle;

/**
 * Utility class for checking the Intent and Bundle inputs of the Tasker plug-in. This class is essentially a
 * wrapper around {@link Bundle#containsKey(String)} and {@link Bundle#clear()}.
 * <p>
 * Because {@code Bundle} objects are inherently tied to their ClassLoader, {@code Bundle#containsKey(String)} is called
 * in a try/catch block to force unmarshalling of the Bundle. The sending app may put third-party objects in the
 * {@code Bundle} that this app cannot resolve; those exceptions are caught and the {@code Bundle} is cleared.
 */
public final class BundleValidator
{

	/**
	 * Forces unmarshalling of the extras of an Intent. See {@link #isValidBundle(Bundle)}.
	 * @param intent the Intent to be checked, may be null
	 * @return {@code true} if the extras could not be unmarshalled and were cleared, {@code false} otherwise
	 */
	public static boolean isValidIntent(final Intent intent)
	{
		if (null == intent)
		{
			return false;
		}

		return isValidBundle(intent.getExtras());
	}

	/**
	 * Forces unmarshalling of a Bundle, for example the Bundle passed as Intent extra by the plug-in host. A Bundle
	 * that fails to unmarshal is cleared.
	 * @param bundle the Bundle to be checked, may be null
	 * @return {@code true} if the Bundle could not be unmarshalled and was cleared, {@code false} otherwise
	 */
	public static boolean isValidBundle(final Bundle bundle)
	{
		try
		{
			if (null != bundle)
			{
				bundle.containsKey(null);
			}
		}
		catch (final Exception e)
		{
			/*
			 * In cases of ClassNotFound or other marshaling exceptions for the third-party subclasses, clear the bundles
			 * so that the rest of the execution can proceed.
			 */

			bundle.clear();
			return true;
		}

		return false;
	}
}
