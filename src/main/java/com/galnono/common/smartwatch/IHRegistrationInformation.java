/*
 * Describes the extension to the host app: the API levels it needs, the values shown at
 * registration, and which displays and sensors it supports. It requires control API 2 and sensor
 * API 1 but neither notification nor widget API. Its icons, name, key and configuration activity
 * come from app resources and IHExtensionService. A display is accepted only at the exact size
 * IHListControl reads from resources, and a sensor counts as supported only if its type name is
 * "Accelerometer".
 */
package com.galnono.common.smartwatch;

import android.content.ContentValues;
import android.content.Context;

import com.galnono.common.AppResources;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.registration.HostApplicationInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;
import com.sonyericsson.extras.liveware.extension.util.sensor.AccessorySensor;

public class IHRegistrationInformation extends RegistrationInformation
{

	final Context mContext;

	/**
	 * A context is required because every resource and package lookup below goes through it.
	 */
	protected IHRegistrationInformation(final Context context)
	{
		if (context == null)
		{
			throw new IllegalArgumentException("context == null");
		}
		mContext = context;
	}

	@Override
	public int getRequiredControlApiVersion()
	{
		return 2;
	}

	@Override
	public int getRequiredSensorApiVersion()
	{
		return 1;
	}

	@Override
	public int getRequiredNotificationApiVersion()
	{
		return RegistrationInformation.API_NOT_REQUIRED;
	}

	@Override
	public int getRequiredWidgetApiVersion()
	{
		return RegistrationInformation.API_NOT_REQUIRED;
	}

	@Override
	public ContentValues getExtensionRegistrationConfiguration()
	{
		final String extensionIcon = ExtensionUtils.getUriString(mContext, AppResources.DrawableRes.ic_launcher);
		final String extensionIconSmall = ExtensionUtils.getUriString(mContext, AppResources.DrawableRes.extension_icon);
		final String extensionIconLarge = ExtensionUtils.getUriString(mContext, AppResources.DrawableRes.extension_icon48);

		ContentValues values = new ContentValues();
		// notificationApiVersion is taken from getRequiredNotificationApiVersion, so the two
		// values cannot differ.
		values.put("configurationActivity",						IHSmartwatchPreferenceActivity.class.getName());
		values.put("configurationText",								mContext.getString(AppResources.StringRes.menu_configuration));
		values.put("name",														mContext.getString(AppResources.StringRes.app_name));
		values.put("extension_key", 									IHExtensionService.EXTENSION_KEY);
		// The launcher icon is sent as the large icon, extension_icon as the standard one and
		// extension_icon48 as the 48 px one.
		values.put("iconLargeUri",									extensionIcon);
		values.put("extensionIconUri", 							extensionIconSmall);
		values.put("extension48PxIconUri", 				extensionIconLarge);
		values.put("notificationApiVersion", 				getRequiredNotificationApiVersion());
		values.put("packageName", 										mContext.getPackageName());
		return values;
	}

	@Override
	public boolean isDisplaySizeSupported(final int width, final int height)
	{
		// Both sides must match exactly: a host display of the resource width but one pixel
		// shorter is rejected.
		return (width == IHListControl.getSupportedControlWidth(mContext) && (height == IHListControl.getSupportedControlHeight(mContext)));
	}
	
	@Override
	public boolean isSensorSupported(final AccessorySensor sensor)
	{
		return "Accelerometer".equals(sensor.getType().getName());
	}

	@Override
	public boolean isSupportedSensorAvailable(final Context context, final HostApplicationInfo hostAppInfo)
	{
		// This and isSupportedControlAvailable return the same combined check, so a host counts
		// only if it offers both a supported sensor and a supported control.
		return super.isSupportedSensorAvailable(context, hostAppInfo)
		        && super.isSupportedControlAvailable(context, hostAppInfo);
	}

	@Override
	public boolean isSupportedControlAvailable(final Context context, final HostApplicationInfo hostAppInfo)
	{
		return super.isSupportedSensorAvailable(context, hostAppInfo)
			&& super.isSupportedControlAvailable(context, hostAppInfo);
	}
	
	@Override
	public boolean controlInterceptsBackButton()
	{
		// True, so back presses are delivered to IHListControl.onKey, which uses them to leave
		// details or stop the extension.
		return true;
	}
}
