/*
 * Drives an RGB light from a dashboard tile with a hue wheel, saturation bar, brightness and
 * white-level vertical bars, without on/off buttons. setupWidget stores the views in fields, calls
 * updateWidget to show the device state, and, outside demo mode and only when the picker exists,
 * attaches listeners. Releasing a bar or picking a color builds a packed color (RGB in the low 24
 * bits, white level in the top byte) or a dim value and passes it through askConfirmationIfNeeded
 * before the device changes. updateWidget leaves the controls alone while the user drags any of
 * them.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.VerticalSeekBar;
import com.galnono.common.devices.DevRGBLight;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.interfaces.IDimmableDevice;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;

public class WidgetRGBLightDash3 extends IHDashDeviceWidget
{
    public static final String TAG = "IH_WidgetRGBLightDash3";

    /**
     * True only when the device status is non-null and true; an unknown status counts as off.
     */
    protected boolean valueToUse = false;

    /**
     * Null until setupWidget runs, which is why updateWidget checks each before use.
     */
    private ColorPicker picker;
    private SaturationBar satBar;
    private VerticalSeekBar brightBar;
    private VerticalSeekBar whiteBar;

    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_rgblight_dash_3;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_rgblight_dash3_desc;

    /**
     * Constructor.
     *
     * @param context Android context
     * @param attrs   Attributes.
     */
    public WidgetRGBLightDash3(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Update widget.
     */
    @Override
    public void updateWidget()
    {
        // Exceptions, such as a failed cast when the bound device is not a DevRGBLight, are only
        // logged, so the views may be left partly updated.
        try
        {
            DevRGBLight dr = (DevRGBLight) mDevice;
            // Store toggle state
            if(dr.getStatus() != null && dr.getStatus())
            {
                valueToUse = true;
            }
            else
            {
                valueToUse = false;
            }

            // Don't update UI if sliders are being manipulated by user
            boolean dragging = (picker != null && ColorPickerWithText.isUserDragging(picker)) ||
                    (satBar != null && ColorPickerWithText.isUserDragging(satBar)) ||
                    (whiteBar != null && whiteBar.isDragging()) ||
                    (brightBar != null && brightBar.isDragging());
            // Leaves every control untouched while any one is dragged, so device updates cannot
            // fight the user's gesture.
            if(!dragging)
            {
                if(picker != null && dr.getColor() != null)
                {
                    Integer rgbColor = dr.getColor();
                    // The top byte is the white level, not alpha; forcing 0xFF keeps the wheel
                    // opaque, so 0x4000FF00 shows as 0xFF00FF00.
                    rgbColor = (rgbColor & 0x00FFFFFF) | 0xFF000000;
                    picker.setColor(rgbColor);
                }
                if(mDevice instanceof IDimmableDevice)
                {
                    // The dim value is used directly as the bar's progress.
                    if(brightBar != null && ((IDimmableDevice)dr).getDimValue() != null)
                    {
                        brightBar.setProgress(((IDimmableDevice) dr).getDimValue());
                    }
                }
                if(whiteBar != null && dr.hasWhiteChannel() && dr.getColor() != null)
                {
                    Integer whiteColor = dr.getColor();
                    // The unsigned shift extracts the white byte as 0..255 without sign extension
                    // (0xC0 stays 192); the next line scales it to 0..100: 192 * 100 / 255 = 75.
                    whiteColor = (whiteColor & 0xFF000000) >>> 24;
                    whiteColor = (whiteColor * 100)/255;
                    whiteBar.setProgress(whiteColor);
                }
            }

            // Update other UI elements & unknown status
            updateUIElements();
            handleUnknownStatus(mDevice.isStatusUnknown());
        }
        catch (Exception e)
        {
            IHUtils.logWarningWithThrowable(TAG, "Warning : exception in updateWidget", e);
        }
    }

    /**
     * Setup widget.
     */
    @Override
    public void setupWidget()
    {
        super.setupWidget();
        satBar = (SaturationBar) findViewById(AppResources.IdRes.satBar);
        brightBar = (VerticalSeekBar) findViewById(AppResources.IdRes.brightnessbar);
        whiteBar = (VerticalSeekBar) findViewById(AppResources.IdRes.whitebar);
        picker = (ColorPicker) findViewById(AppResources.IdRes.picker);

        // Runs before any listener exists, so the initial values are not echoed back to the
        // device.
        updateWidget();

        // Demo mode shows state only; no listeners are attached.
        if(isDemoMode) return;

        // Without a picker nothing is wired, including the bars.
        if(picker != null)
        {
            picker.setShowOldCenterColor(false);
            picker.addSaturationBar(satBar);
            picker.setOnColorSelectedListener(new ColorPicker.OnColorSelectedListener() {
                @Override
                public void onColorSelected(final int rgbColor)
                {
                    changeColor();
                }
            });
            if(mDevice instanceof IDimmableDevice)
            {
                // Brightness is sent on ACTION_UP only, one command per drag; returning false lets
                // the bar keep handling the touch.
                brightBar.setOnTouchListener(new OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if(event.getActionMasked() == MotionEvent.ACTION_UP)
                        {
                            changeBrightness();
                        }
                        return false;
                    }
                });
            }
            else
            {
                brightBar.setVisibility(View.GONE);
            }
            // White-bar changes go through changeColor because the level rides in the color's top
            // byte; without a white channel the bar is hidden.
            if(((DevRGBLight) mDevice).hasWhiteChannel())
            {
                whiteBar.setOnTouchListener(new OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if(event.getActionMasked() == MotionEvent.ACTION_UP)
                        {
                            changeColor();
                        }
                        return false;
                    }
                });
            }
            else
            {
                whiteBar.setVisibility(View.GONE);
            }
            satBar.setOnTouchListener(new OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if(event.getActionMasked() == MotionEvent.ACTION_UP)
                    {
                        changeColor();
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Is action widget.
     *
     * @return Boolean
     */
    @Override
    public boolean isActionWidget()
    {
        return true;
    }

    /**
     * Check if widget can be used with device.
     *
     * @return Boolean
     */
    @Override
    public boolean validateDevice(IHDevice iHDevice)
    {
        return (iHDevice instanceof DevRGBLight) && ((DevRGBLight) iHDevice).isActionnable();
    }

    public void changeBrightness()
    {
        int br = brightBar.getProgress();
        changeBrightness(br);
    }

    public void changeBrightness(final int br)
    {
        if(mDevice instanceof IDimmableDevice)
        {
            askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction()
            {
                @Override
                public void performAction()
                {
                    IHUtils.logDebug(TAG, "Changing brightness to " + br);

                    // Change dimmer
                    ((IDimmableDevice)mDevice).setDimValueFromUI(br);
                    Toast.makeText(getContext(),
                            getContext().getString(AppResources.StringRes.toast_dimmer,
                                    mDevice.getName(), br), Toast.LENGTH_SHORT).show();
                    trackWidgetAction();
                }
                @Override
                public void cancelAction() {}
            });
        }
    }

    /**
     * Packs the controls into one int: the picker's RGB with alpha masked off, plus the white
     * level in the top byte, or 0xFF there when there is no white channel.
     */
    public void changeColor()
    {
        Integer rgbColor = 0x00FFFFFF & picker.getColor();
        DevRGBLight dr = (DevRGBLight) mDevice;

        // Update color according to white or RGB mode
        if(dr.hasWhiteChannel())
        {
            // Maps the percentage back to 0..255 with integer division: 75 gives 19125 / 100 =
            // 191, so a level of 192 read in as 75 is sent as 191.
            int whiteValue = (whiteBar.getProgress() * 255) / 100;
            changeColor(rgbColor | (whiteValue << 24));
        }
        else
        {
            changeColor(rgbColor | 0xFF000000);
        }
    }

    /**
     * The device is changed only inside performAction; cancelling leaves it as it was.
     */
    public void changeColor(final int color)
    {
        askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction()
        {
            @Override
            public void performAction()
            {
                // Eight hex digits so the white byte shows, e.g. #BF00FF00.
                IHUtils.logDebug(TAG, "Changing color to " + String.format("#%08X", (0xFFFFFFFF & color)));

                // Change color
                ((DevRGBLight)mDevice).setColorValueFromUI(color);
                Toast.makeText(getContext(),
                        getContext().getString(AppResources.StringRes.toast_rgblight, mDevice.getName()),
                        Toast.LENGTH_SHORT).show();
                trackWidgetAction();
            }
            @Override
            public void cancelAction() {}
        });
    }

    /**
     * Handle edit mode.
     */
    @Override
    public void enterEditMode(final OnTouchListener touchListener)
    {
        // The views are fetched fresh and disabled so edit-mode touches cannot change the light;
        // the base class then receives the edit listener.
        SaturationBar satBar = (SaturationBar) findViewById(AppResources.IdRes.satBar);
        VerticalSeekBar brightBar = (VerticalSeekBar) findViewById(AppResources.IdRes.brightnessbar);
        VerticalSeekBar whiteBar = (VerticalSeekBar) findViewById(AppResources.IdRes.whitebar);
        ColorPicker picker = (ColorPicker) findViewById(AppResources.IdRes.picker);
        if(satBar != null)
        {
            satBar.setEnabled(false);
        }
        if(brightBar != null)
        {
            brightBar.setEnabled(false);
        }
        if(whiteBar != null)
        {
            whiteBar.setEnabled(false);
        }
        if(picker != null)
        {
            picker.setEnabled(false);
        }

        super.enterEditMode(touchListener);
    }
}
