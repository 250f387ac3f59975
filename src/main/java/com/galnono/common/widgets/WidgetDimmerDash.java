/*
 * Adds a dimming seek bar to the switch dashboard tile. The bar counts steps, not percent: its max
 * is 100 divided by the device step, and its progress is the dim value divided by the step. For
 * example, with a step of 5 the max is 20, and a dim value of 45 gives progress 9. Releasing the
 * bar asks for confirmation if needed, then sends progress times step back to the device and shows
 * a toast. Any IDimmableDevice is accepted.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.galnono.common.AppResources;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.interfaces.IDimmableDevice;

public class WidgetDimmerDash extends WidgetSwitchDash {
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_dimmer_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_dimmer_dash_desc;

	public WidgetDimmerDash(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void updateWidget()
	{
		super.updateWidget();

		SeekBar seek = (SeekBar) findViewById(AppResources.IdRes.dimbar);
		if (seek != null)
		{
            // In demo mode, or with no device, the bar is only made non-clickable and keeps its
            // current position.
            if (!isDemoMode && mDevice != null) {
                // Checked again here because the cast to IDimmableDevice needs the bound device to
                // be dimmable.
                if (validateDevice(mDevice)) {
                    IDimmableDevice bd = (IDimmableDevice) mDevice;
                    seek.setProgress(bd.getDimValue() != null ? (int) (bd.getDimValue().intValue() / bd.getStepValue()) : 0);
                }
            } else {
                seek.setClickable(false);
            }
		}

        // Update UI elements
        updateUIElements();
	}
	
	@Override
	public void setupWidget()
	{
		super.setupWidget();
		
		if (!isDemoMode && mDevice != null)
		{
			final IDimmableDevice dev = (IDimmableDevice)mDevice;

			final SeekBar dimmer = (SeekBar) findViewById(AppResources.IdRes.dimbar);
			// For example, a step of 5 gives a max of 20 steps.
			dimmer.setMax((int)(100.0/dev.getStepValue()));
			dimmer.setProgress(dev.getDimValue() != null ? (int)(dev.getDimValue().intValue() / dev.getStepValue()) : 0);
			dimmer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				// Only onStopTrackingTouch acts, so one drag sends a single value on release
				// instead of one per move.
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
                    // Cancelling leaves the bar where the user released it; it is not moved back
                    // to the device value.
                    askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                        @Override
                        public void performAction() {
                            trackWidgetAction();
                            // Converts steps back to a level; for example, progress 9 with a step
                            // of 5 sends 45.
                            dev.setDimValueFromUI((int)(dimmer.getProgress() * dev.getStepValue()));
                            // The toast reads getDimValue after the update, so it shows whatever
                            // the device reports at that moment.
                            Toast.makeText(getContext(), getContext().getString(AppResources.StringRes.toast_dimmer, mDevice.getName(), dev.getDimValue()), Toast.LENGTH_SHORT).show();
                        }
                        @Override
                        public void cancelAction() {
                        }
                    });
                }
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				}
			});
		}
	}

    @Override
    public boolean isActionWidget() {
        // Marks this tile as one that performs device actions.
        return true;
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        return(device instanceof IDimmableDevice);
    }

    @Override
    public void enterEditMode(View.OnTouchListener listener) {
        SeekBar seek = (SeekBar) findViewById(AppResources.IdRes.dimbar);
        // Disable seekbar
        if (seek != null)
        {
            // The bar is disabled before the base edit-mode handling runs, so dragging it cannot
            // change the level while the tile is being edited.
            seek.setEnabled(false);
        }
        super.enterEditMode(listener);
    }
}
