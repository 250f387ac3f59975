/*
 * Handles the plug-in host's fire broadcast. After checking the action and the license, it reads
 * the action type and device id from the nested settings bundle. It then either launches a scene
 * through IHActionService or opens ExecuteShortcutActivity to start voice recognition, recording
 * an analytics event in each case.
 */
package com.galnono.common.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.activities.ExecuteShortcutActivity;
import com.galnono.common.license.LicenseManager;
import com.galnono.common.persist.AnalyticsTracker;

/**
 * This is the "fire" BroadcastReceiver for a Locale Plug-in.
 */
public final class TaskerPlgFireReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		// Any other broadcast action is ignored, so the receiver does nothing for intents not
		// aimed at it.
		if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction()))
		{
			return;
		}

		if (!LicenseManager.getInstance().checkLicense()) {
			Toast.makeText(context, "GalnoNo Tasker Plugin only available in GalnoNo Pro. Please upgrade.", Toast.LENGTH_LONG).show();
			return;
		}

		// These calls force the extras to unmarshal; a bundle that fails is cleared, so the reads
		// below see an empty bundle instead of throwing.
		BundleValidator.isValidIntent(intent);
		BundleValidator.isValidBundle(intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE"));

		final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		if (bundle != null)
		{
			// A missing action type reads as 0, the scene case, and a missing device id reads as
			// null.
			int actionType = bundle.getInt(TaskerBundle.ACTION_TYPE_KEY);
			String deviceId = bundle.getString(TaskerBundle.DEVICE_ID_KEY);
			IHUtils.logInfo("TaskerPlgFireReceiver", "Retrieved Bundle: " + bundle.toString());
			if (actionType == 0) {
				IHUtils.logDebug("TaskerPlgFireReceiver", "Launching scene " + deviceId);
				AnalyticsTracker.getInstance().trackScene("tasker");
				IHActionService.launchScene(context, deviceId);
			} else if (actionType == 1) {
				IHUtils.logDebug("TaskerPlgFireReceiver", "Launching speech reco");
				AnalyticsTracker.getInstance().trackLaunchVoice("tasker");
				Intent launchActIntent = new Intent(context, ExecuteShortcutActivity.class);
				launchActIntent.setAction(Intent.ACTION_MAIN);
				launchActIntent.putExtra("TYPE", "LAUNCH_VOICE");
				// CLEAR_TASK takes effect only together with NEW_TASK, and NEW_TASK is also needed
				// to start an activity from a receiver's context.
				launchActIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				launchActIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(launchActIntent);
			}			
		}
	}
}
