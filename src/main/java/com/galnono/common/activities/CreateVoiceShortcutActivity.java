package com.galnono.common.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.galnono.common.AppResources;
import com.galnono.common.ConfigLockUtils;
import com.galnono.common.persist.AnalyticsTracker;

/**
 * Activity to create a voice command shortcut.
 */
public class CreateVoiceShortcutActivity extends KioskBackActivity
{
	/**
	 * No picker is needed here. Unless configuration is locked, the result is set immediately.
	 * When locked, only the toast is shown and the caller receives RESULT_CANCELED.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(ConfigLockUtils.isConfigLocked(this))
		{
			Toast.makeText(CreateVoiceShortcutActivity.this, AppResources.StringRes.err_lockedconf, Toast.LENGTH_LONG).show();
			finish();
		} else
		{
			setResult(RESULT_OK, createVoiceShortcutIntent(this));
		}

		// We finish this activity in any case.
		finish();
	}
	
	/**
	 * The shortcut carries only TYPE "LAUNCH_VOICE". The label comes from a string resource
	 * because there is no device name to use.
	 */
	public static Intent createVoiceShortcutIntent(Context context)
	{
		Intent shortcutIntent;
		// Create shortcut
		AnalyticsTracker.getInstance().trackAddShortcut();
		shortcutIntent = new Intent(context, ExecuteShortcutActivity.class);
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		shortcutIntent.putExtra("TYPE", "LAUNCH_VOICE"); // name of what we want to do

		// Add icon
		Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(context, AppResources.DrawableRes.ic_voice_shortcut);
		
		// Then, set the information to be returned when creating the shortcut
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(AppResources.StringRes.shortcut_voice_short));
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);	
		
		return intent;
	}

}
