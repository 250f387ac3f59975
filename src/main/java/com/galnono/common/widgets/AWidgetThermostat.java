/*
 * Base for thermostat dashboard widgets. It moves a set point up or down on the device's step
 * grid, keeping the result within the allowed range. Icons load through the shared dashboard
 * Picasso downloader, and a device read reports the active set-point index. Subclasses supply
 * updateWidget.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galnono.common.AppResources.IdRes;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.IHDevice;

public abstract class AWidgetThermostat extends IHDashSensorWidget implements ICustomizableIcon {
	public AWidgetThermostat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	protected void updateSetPoint(int index, boolean add) {
		if (mDevice != null) {
			DevThermostat thermostat = (DevThermostat) mDevice;
			Double point = thermostat.getSetPoint(index);
			Double step = thermostat.getStep();
			
			if (point != null && step != null) {
				Double newValue;
				if (add) {
					// Snaps to the next grid multiple in the chosen direction: point 21.3, step
					// 0.5 gives ceil(43.6)*0.5 = 22.0 up or floor(41.6)*0.5 = 20.5 down, and an
					// on-grid 21.0 moves to 21.5 or 20.5.
					newValue = (Math.ceil((point + step) / step)) * step;
				} else {
					newValue = (Math.floor((point - step) / step)) * step;
				}
				
				// Out-of-range results are dropped, not clamped; a zero step yields NaN, which
				// fails both comparisons and leaves the set point unchanged.
				if (newValue >= thermostat.getMinVal() && newValue <= thermostat.getMaxVal()) {
					thermostat.setSetPointFromUI(index, newValue);
				}
			}
		}
	}
	
	@Override
	public void changeIcons(Uri imgUri, int index) {
		if (! iconUnChanged(imgUri, index)) {
	        ImageView iv = null;

			iv = (ImageView) findViewById(IdRes.icon);

			// Only index 0 is applied, to the single dashboard icon.
			if (iv != null && index == 0) {
				mIHm.getDashIconsPicassoDownloader()
				.load(imgUri)
				.noFade()
				.into(iv);
			}
		}
    }
	
	@Override
	public void changeIcons(int iconIndex) {
		if (! iconUnChanged(iconIndex)) {
			ImageView iv = (ImageView) findViewById(IdRes.icon);
			
			if (iv != null)
				mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(iconIndex, 0)).noFade().into(iv);
		}
	}
	
	@Override
	public void changeIconDefault() {
		// Falls back to the thermostat's dash icon from the current icon set.
		changeIcons(mIHm.mCurIcons.DEV_THERMOSTAT.dash);
	}

	@Override
	public boolean validateDevice(IHDevice dev) {
		return dev instanceof DevThermostat;
	}

	@Override
	public abstract void updateWidget();
	
	@Override
	public boolean isActionWidget() {
		return true;
	}
	
	/**
	 * Gives -1 when the device has no current index, is null or is not a DevThermostat, since the
	 * cast or call failure is caught and logged.
	 */
	protected int getCurrentSetPointIndex() {
		int result = -1;
		DevThermostat dev = null;
		
		try {
			dev = (DevThermostat) mDevice;
			
			if (dev.getCurSetPointIndex() != null) {
				result = dev.getCurSetPointIndex();
			}
		} catch (Exception e) {
			IHUtils.logWarningWithThrowable(TAG, "Error reading setpoint", e);
		}
		
		return result;
	}
	
	private final static String TAG = "IH_WidgetThermostatDash";
}
