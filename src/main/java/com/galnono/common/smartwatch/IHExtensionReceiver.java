package com.galnono.common.smartwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galnono.common.IHUtils;
import com.galnono.common.access.FeatureAccess;

/**
 * Intent receiver when the user invokes the extension on the SmartWatch.
 * We redirect the intent to the service.
 */
public class IHExtensionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		IHUtils.logInfo("IH_SW2ExtensionService", "onReceive: " + intent.getAction());
		// The intent is passed on to the service with its action and extras unchanged, and only
		// when the smartwatch feature is enabled; otherwise it is dropped.
		if (FeatureAccess.getInstance().isSmartwatchEnabled()) {
			intent.setClass(context, IHExtensionService.class);
			context.startService(intent);
		}
	}

}
