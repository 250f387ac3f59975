/*
 * Works like the first dimmer tile, but is built on the second switch dashboard tile. It keeps a
 * step-based seek bar in which progress is the dim value divided by the step and the max is 100
 * divided by the step. On release, after an optional confirmation, it sends progress times step to
 * the device. Unlike the first variant, its updateWidget does not call updateUIElements itself and
 * relies on the parent update.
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

public class WidgetDimmerDash2 extends WidgetSwitchDash2 {
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_dimmer_dash_2;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_dimmer_dash2_desc;

	public WidgetDimmerDash2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void updateWidget()
	{
		super.updateWidget();
		
		SeekBar seek = (SeekBar) findViewById(AppResources.IdRes.dimbar);
		if (seek != null)
		{
			// Without a live device the bar keeps its position and only stops responding to
			// clicks.
			if (!isDemoMode && mDevice != null)
			{
                // The type check protects the IDimmableDevice cast when a different device type is
                // bound.
                if (validateDevice(mDevice)) {
                    IDimmableDevice bd = (IDimmableDevice) mDevice;
                    // A null dim value puts the bar at 0; otherwise 47 with a step of 5 truncates
                    // to progress 9.
                    seek.setProgress(bd.getDimValue() != null ? (int) (bd.getDimValue().intValue() / bd.getStepValue()) : 0);
                }
			}
			else
			{
				seek.setClickable(false);
			}
		}
	}
	
	@Override
	public void setupWidget()
	{
		super.setupWidget();
		
		if (!isDemoMode && mDevice != null)
		{
			final IDimmableDevice dev = (IDimmableDevice)mDevice;
			
			final SeekBar dimmer = (SeekBar) findViewById(AppResources.IdRes.dimbar);
			// The max is in steps; a step of 1 gives a full 0–100 range.
			dimmer.setMax((int)(100.0/dev.getStepValue()));
			dimmer.setProgress(dev.getDimValue() != null ? (int)(dev.getDimValue().intValue() / dev.getStepValue()) : 0);
			dimmer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				// The level is sent only when the touch ends, not while dragging.
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
                    askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction()
                    {
                        @Override
                        public void performAction() {
                            trackWidgetAction();
                            // Multiplies the step count back to a level; for example, 20 steps of
                            // 5 sends 100.
                            dev.setDimValueFromUI((int)(dimmer.getProgress() * dev.getStepValue()));
                            Toast.makeText(getContext(), getContext().getString(AppResources.StringRes.toast_dimmer, mDevice.getName(), dev.getDimValue()), Toast.LENGTH_SHORT).show();
                        }
                        // An empty cancel leaves the bar at the released position.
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
        // Reports this tile as an action widget.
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
            // Disabling the bar during edit mode keeps drags from being sent as dimming commands.
            seek.setEnabled(false);
        }
        super.enterEditMode(listener);
    }
}
