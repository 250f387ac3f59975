package com.galnono.common.api;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.ConnectorErrors;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.IHDevice;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class IHActionService extends IntentService {

	/**
	 * launchScene builds its intents with these strings, so any sender must use the same action
	 * and extra names.
	 */
	public static final String ACTION_LAUNCHSCENE = "com.galnono.common.api.action.LAUNCH_SCENE";
	public static final String EXTRA_DEVICE_ID = "com.galnono.common.api.extra.DEVICE_ID";

	private static final String TAG = "IH_IHActionService";

	private IHMain ihMain;
	private Intent pendingIntent = null;
	private String sceneName;

	public IHActionService() {
		super("IHActionService");
	}

	/**
	 * Starts this service to perform action LaunchScene with the given extended parameters.
	 *
	 * @see IntentService
	 */
	public static void launchScene(Context context, String sceneDeviceId) {
		Intent intent = new Intent(context, IHActionService.class);
		intent.setAction(ACTION_LAUNCHSCENE);
		intent.putExtra(EXTRA_DEVICE_ID, sceneDeviceId);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// IHMain connect
			IHApplication application = (IHApplication) getApplicationContext();
			ihMain = application.getIHMain();

			// First check if IHMain needs refreshing
			if (ihMain.shouldReloadIHMain() || ihMain.shouldReloadConnectors()) {
				IHUtils.logDebug(TAG, "refreshIHMain requested");
				refreshIHMain();
			}

			// Remember intent and dispatch it
			pendingIntent = intent;
			dispatchIntent();
		}
	}

	private void dispatchIntent() {
		// launch command in ihmain
		if (ACTION_LAUNCHSCENE.equals(pendingIntent.getAction())) {
			launchSceneById(pendingIntent.getStringExtra(EXTRA_DEVICE_ID));
		}

		pendingIntent = null;
	}

	private void launchSceneById(String sceneDeviceId) {
		if (sceneDeviceId != null) {
			IHDevice device = ihMain.findDeviceFromUniqueID(sceneDeviceId);

			// Check device type (also verify it exists), 4 is the scene type
			if (device != null && device.getType() == 4) {
				sceneName = device.getName();
				runScene((DevScene) device);
			} else {
				IHUtils.logError(TAG, "Scene device id is null");
				showToast(getString(AppResources.StringRes.toast_scene_ko, ""));
			}
		}
	}

	private void runScene(DevScene pCurrentDev) {
		// Run the scene
		showToast(getString(AppResources.StringRes.toast_scene, pCurrentDev.getName()));
		boolean result = pCurrentDev.launchSceneFromUI();
		// sceneName was set from this same device in launchSceneById.
		showToast(getString((result ? AppResources.StringRes.toast_scene_ok : AppResources.StringRes.toast_scene_ko), sceneName));

	}

	private void showToast(String message) {
		Intent toastIntent = new Intent(getApplicationContext(), IHToastService.class);
		toastIntent.setAction(IHToastService.ACTION_TOAST);
		toastIntent.putExtra(IHToastService.EXTRA_MESSAGE, message);
		getApplicationContext().startService(toastIntent);
		// The toast service is stopped when this service is destroyed, so it does not keep running
		// between launches.
	}

	private void stopToastService() {
		Intent toastIntent = new Intent(getApplicationContext(), IHToastService.class);
		getApplicationContext().stopService(toastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IHUtils.logWarning(TAG, "Creating IHAction Service");
	}

	@Override
	public void onDestroy() {
		stopToastService();
		super.onDestroy();
	}

	public void refreshIHMain() {
		IHUtils.logWarning(TAG, "refreshIHMain starting...");
		ihMain.performIHMainReload();
		ConnectorErrors notSuccessConnectors = ihMain.performConnectorsReload();
		if (notSuccessConnectors != null) {
			IHUtils.logWarning(TAG, "onRefreshIHMain() " + notSuccessConnectors.size());
		} else {
			IHUtils.logDebug(TAG, "onRefreshIHMain()");
		}
	}
}
