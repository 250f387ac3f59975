/*
 * Runs the watch extension as a service. The constructor registers it under EXTENSION_KEY,
 * onCreate starts crash reporting, and IHRegistrationInformation supplies the registration
 * details. When a host app asks for a control, createControlExtension looks through that host's
 * devices and displays for one whose size matches the width and height IHListControl reads from
 * resources. It builds an IHListControl only for such a match; with no match, or no host info at
 * all, it throws IllegalArgumentException.
 */
package com.galnono.common.smartwatch;

import android.content.Intent;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.registration.DeviceInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.DisplayInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.HostApplicationInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationAdapter;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

import io.fabric.sdk.android.Fabric;

/**
 * Extension service. The main extension.
 * 
 */
public class IHExtensionService extends ExtensionService {

	/**
	 * IHRegistrationInformation reads this key for its registration values, so the service and its
	 * registration always carry the same key.
	 */
	public static final String EXTENSION_KEY = "com.galnono.smartwatchext.key";
	public static final String TAG = "IH_SW2ExtensionService";

	public IHExtensionService() {
		super(EXTENSION_KEY);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Crash reporting is set up after the base class onCreate, once per service creation.
		Fabric.with(this, new Crashlytics());
	}

	@Override
	protected RegistrationInformation getRegistrationInformation() {
		return new IHRegistrationInformation(this);
	}

	@Override
	protected boolean keepRunningWhenConnected() {
		// Tells the base service not to keep itself running just because a host is connected.
		return false;
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		return super.onStartCommand(intent, flags, startId);
	}
	

	@Override
	public ControlExtension createControlExtension(final String hostAppPackageName) {
		int width = IHListControl.getSupportedControlWidth(IHExtensionService.this);
		int height = IHListControl.getSupportedControlHeight(IHExtensionService.this);

		final HostApplicationInfo regInfo = RegistrationAdapter.getHostApplication(this, hostAppPackageName);
		if (regInfo != null) {
			for (final DeviceInfo device : regInfo.getDevices()) {
				for (final DisplayInfo display : device.getDisplays()) {
					// Only an exact size match yields a control, and the first matching display
					// wins, so the remaining devices are not checked.
					if (display.sizeEquals(width, height)) {
						// The new Handler binds to the calling thread's looper; IHListControl only
						// checks that it is non-null.
						return new IHListControl(hostAppPackageName, IHExtensionService.this,
								new Handler());
					}
				}
			}
		}

		throw new IllegalArgumentException("No control for: " + hostAppPackageName);
	}

}
