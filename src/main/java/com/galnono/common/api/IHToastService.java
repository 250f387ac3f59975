/*
 * Shows one toast for each ACTION_TOAST intent, with its duration taken from EXTRA_DURATION or
 * defaulting to short. The service is not sticky and cannot be bound.
 */
package com.galnono.common.api;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

/**
 * Service showing the toast messages it receives through intents.
 */
public class IHToastService extends Service {
	public static final String ACTION_TOAST = "com.galnono.common.api.action.TOAST";
	public static final String EXTRA_MESSAGE = "com.galnono.common.api.extra.MESSAGE";
	public static final String EXTRA_DURATION = "com.galnono.common.api.extra.DURATION";

	private Toast toast = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (ACTION_TOAST.equals(intent.getAction())) {
			String message = intent.getStringExtra(EXTRA_MESSAGE);
			int duration = intent.getIntExtra(EXTRA_DURATION, Toast.LENGTH_SHORT);

			// Cancelling the held toast makes a new message replace the current one at once
			// instead of queuing behind it.
			if (toast != null) {
				toast.cancel();
			}

			toast = Toast.makeText(getApplicationContext(), message, duration);
			toast.show();
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
