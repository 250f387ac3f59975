/*
 * Dashboard tile for a dimmable device, built on the switch dashboard tile with an added seek bar.
 * setupWidget sizes the bar from the device's step value, shows the current dim level and sends
 * the new level when the user lets go of the bar, asking for confirmation first if required.
 * updateWidget keeps the bar in step with the device, while demo mode, a missing device and edit
 * mode leave the bar inert.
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

/**
 * Dimmer dashboard widget.
 *
 */
public class WidgetDimmerDash4 extends WidgetSwitchDash {

    /* Generic static widget attributes */
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_dimmer_dash_4;

    /* Widget description */
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_dimmer_dash4_desc;

    public WidgetDimmerDash4(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

    @Override
    public void updateWidget() {
        super.updateWidget();

        final SeekBar dimmer = (SeekBar) findViewById(AppResources.IdRes.dimbar);
        if (dimmer != null) {
            // Demo tiles and tiles with no device only get a non-clickable bar; the position is
            // left untouched.
            if (isDemoMode || mDevice == null) {
                dimmer.setClickable(false);
            }
            else  {
                // The cast below is done only after checking the type, so a non-dimmable device
                // leaves the bar where it is.
                if (validateDevice(mDevice)) {
                    final IDimmableDevice dev = (IDimmableDevice) mDevice;
                    // Progress is counted in steps, not percent. For example, a dim value of 35
                    // with a step of 5 gives progress 7.
                    dimmer.setProgress(dev.getDimValue() != null ? (int)(dev.getDimValue() / dev.getStepValue()) : 0);
                }
            }
        }
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        // In demo mode or with no device, no range and no listener are set up, so moving the bar
        // sends nothing.
        if (isDemoMode || mDevice == null) {
            return;
        }

        final IDimmableDevice dev = (IDimmableDevice) mDevice;
        final SeekBar dimmer = (SeekBar) findViewById(AppResources.IdRes.dimbar);
        // The range is 0 to 100 percent in steps. A step of 5 gives a max of 20, so the bar has 21
        // positions.
        dimmer.setMax((int)(100.0 / dev.getStepValue()));
        dimmer.setProgress(dev.getDimValue() != null ? (int)(dev.getDimValue() / dev.getStepValue()) : 0);

        dimmer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is sent only once the touch ends, not on every progress change, so
                // dragging produces a single command.
                WidgetDimmerDash4.this.askConfirmationIfNeeded(
                        getDeviceConfirmText(mDevice.getName()),
                        new IDashAction() {
                            @Override
                            public void performAction() {
                                trackWidgetAction();
                                // Progress is converted back to percent. Progress 7 with a step of
                                // 5 sends 35.
                                dev.setDimValueFromUI((int)(dimmer.getProgress() * dev.getStepValue()));
                                Toast.makeText(getContext(), getContext().getString(AppResources.StringRes.toast_dimmer, mDevice.getName(), dev.getDimValue()), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void cancelAction() {
                            }
                        });
            }
        });
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    @Override
    public boolean validateDevice(IHDevice dev) {
        return dev instanceof IDimmableDevice;
    }

    @Override
    public void enterEditMode(View.OnTouchListener touchListener) {
        final SeekBar dimmer = (SeekBar) findViewById(AppResources.IdRes.dimbar);
        if (dimmer != null) {
            // The bar is disabled before the base class enters edit mode, so touches while
            // arranging tiles cannot change the level.
            dimmer.setEnabled(false);
        }
        super.enterEditMode(touchListener);
    }
}
