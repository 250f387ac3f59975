/*
 * Drives an RGB light from a dashboard tile with a hue wheel, saturation bar, brightness and
 * white-level vertical bars, and on/off buttons. setupWidget stores the views in fields, calls
 * updateWidget once so they show the device state, and then, outside demo mode, attaches
 * listeners. Releasing a bar or picking a color builds a packed color or a dim value and sends it
 * through askConfirmationIfNeeded, so the device changes only when performAction runs.
 * updateWidget refreshes the controls from the device but leaves them alone while any one is being
 * dragged. The packed color keeps RGB in the low 24 bits and the white level in the top byte.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.VerticalSeekBar;
import com.galnono.common.devices.DevRGBLight;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.interfaces.IDimmableDevice;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;

public class WidgetRGBLightDash2 extends IHDashDeviceWidget
{
    public static final String TAG = "IH_WidgetRGBLightDash2";

    /**
     * Drives the button highlighting; true only when the status is non-null and true, so an
     * unknown status counts as off.
     */
    protected boolean valueToUse = false;

    /**
     * Controls cached by setupWidget; they stay null until it runs, which is why updateWidget
     * checks each before use.
     */
    private ColorPicker picker;
    private SaturationBar satBar;
    private VerticalSeekBar brightBar;
    private VerticalSeekBar whiteBar;

    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_rgblight_dash_2;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_rgblight_dash2_desc;

    /**
     * Constructor.
     *
     * @param context Android context
     * @param attrs   Attributes.
     */
    public WidgetRGBLightDash2(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Update widget.
     */
    @Override
    public void updateWidget()
    {
        // Any exception, such as a failed cast when the bound device is not a DevRGBLight, is
        // logged and swallowed, so a failed refresh can leave the views partly updated instead of
        // crashing the dashboard.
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

            final Button swon = (Button) findViewById(AppResources.IdRes.sw_on);
            final Button swoff = (Button) findViewById(AppResources.IdRes.sw_off);
            Boolean status = dr.getStatus();
            int currTextColor = mIHm.mCurTheme.getTextColor();
            // A null status means the state is unknown: both buttons go italic in the theme color
            // and neither side is highlighted.
            if(status != null)
            {
                swon.setTypeface(null, status ? Typeface.BOLD : Typeface.NORMAL);
                swoff.setTypeface(null, status ? Typeface.NORMAL : Typeface.BOLD);

                int red = ContextCompat.getColor(mIHm.getContext(), AppResources.ColorRes.btn_red);
                int green = ContextCompat.getColor(mIHm.getContext(), AppResources.ColorRes.btn_green);
                // Only the active side is highlighted: when on, ON is green and OFF keeps the
                // theme color; when off, OFF is red and ON keeps the theme color.
                swon.setTextColor(valueToUse ? green : currTextColor);
                swoff.setTextColor(valueToUse ? currTextColor : red);
            }
            else
            {
                swon.setTypeface(null, Typeface.ITALIC);
                swoff.setTypeface(null, Typeface.ITALIC);
                swon.setTextColor(currTextColor);
                swoff.setTextColor(currTextColor);
            }

            // Don't update UI if sliders are being manipulated by user
            boolean dragging = (picker != null && ColorPickerWithText.isUserDragging(picker)) ||
                    (satBar != null && ColorPickerWithText.isUserDragging(satBar)) ||
                    (whiteBar != null && whiteBar.isDragging()) ||
                    (brightBar != null && brightBar.isDragging());
            // Skipping the refresh during a drag keeps an incoming device update from moving a
            // control under the user's finger; the controls are filled again on the first call
            // made after the drag ends.
            if(!dragging)
            {
                if(picker != null && dr.getColor() != null)
                {
                    Integer rgbColor = dr.getColor();
                    // The top byte carries the white level, not alpha, so it is replaced with 0xFF
                    // to give the picker an opaque color; 0x80FF0000 is shown as 0xFFFF0000, pure
                    // red.
                    rgbColor = (rgbColor & 0x00FFFFFF) | 0xFF000000;
                    picker.setColor(rgbColor);
                }
                if(whiteBar != null && dr.hasWhiteChannel() && dr.getColor() != null)
                {
                    Integer whiteColor = dr.getColor();
                    // The unsigned shift brings the top byte down as 0 to 255; a signed shift
                    // would make levels of 128 and above negative.
                    whiteColor = (whiteColor & 0xFF000000) >>> 24;
                    // Scales the level to the bar's 0..100 with integer division: 128 gives 12800
                    // / 255 = 50.
                    whiteColor = (whiteColor * 100)/255;
                    whiteBar.setProgress(whiteColor);
                }

                // The dim value is set straight as the brightness bar's progress, so both use the
                // same scale.
                if(dr instanceof IDimmableDevice)
                {
                    if(brightBar != null && ((IDimmableDevice)dr).getDimValue() != null)
                    {
                        brightBar.setProgress(((IDimmableDevice) dr).getDimValue());
                    }

                }
            }

            // Update other UI elements & unknown status
            updateUIElements();
            handleUnknownStatus(mDevice.isStatusUnknown());
        }
        catch (Exception e)
        {
            e.printStackTrace();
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
        final Button swon = (Button) findViewById(AppResources.IdRes.sw_on);
        final Button swoff = (Button) findViewById(AppResources.IdRes.sw_off);
        satBar = (SaturationBar) findViewById(AppResources.IdRes.satBar);
        brightBar = (VerticalSeekBar) findViewById(AppResources.IdRes.brightnessbar);
        whiteBar = (VerticalSeekBar) findViewById(AppResources.IdRes.whitebar);
        picker = (ColorPicker) findViewById(AppResources.IdRes.picker);

        // Fills the controls before any listener is attached, so these initial values are not sent
        // back to the device.
        updateWidget();

        // In demo mode the tile only displays state: no listeners are attached and the controls
        // never send commands.
        if(isDemoMode) return;

        if(swon != null && swoff != null && picker != null)
        {
            final DevRGBLight dr = (DevRGBLight) mDevice;

            // Linking the saturation bar makes both controls edit one color, and every selection
            // the picker reports is sent through changeColor.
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
                // Brightness is sent only on ACTION_UP, so a drag produces one command with the
                // final value; returning false lets the bar still process the touch and move.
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
            // White-level changes go through changeColor because the level travels in the color's
            // top byte; without a white channel the bar is hidden.
            if(dr.hasWhiteChannel())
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
            // As with the other bars, a saturation change is sent once on release and the touch is
            // not consumed.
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

            // Confirm ON
            swon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction()
                    {
                        @Override
                        public void performAction()
                        {
                            // Switch on
                            dr.setStatusFromUI(true);
                            Toast.makeText(getContext(),
                                    getContext().getString(AppResources.StringRes.toast_switch,
                                            dr.getName(), "ON"), Toast.LENGTH_SHORT).show();
                            trackWidgetAction();
                        }
                        @Override
                        public void cancelAction() {}
                    });
                }
            });
            // Confirm OFF
            swoff.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction()
                    {
                        @Override
                        public void performAction()
                        {
                            // Switch off
                            dr.setStatusFromUI(false);
                            Toast.makeText(getContext(),
                                    getContext().getString(AppResources.StringRes.toast_switch,
                                            dr.getName(), "OFF"), Toast.LENGTH_SHORT).show();
                            trackWidgetAction();
                        }
                        @Override
                        public void cancelAction() {}
                    });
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
        // Accepts only RGB lights that report they can be actioned; any other device, or null,
        // fails the instanceof test.
        return (iHDevice instanceof DevRGBLight) && ((DevRGBLight) iHDevice).isActionnable();
    }

    public void changeBrightness()
    {
        int br = brightBar.getProgress();
        changeBrightness(br);
    }

    /**
     * Does nothing for devices that are not dimmable; otherwise the value is logged, sent and
     * announced only inside performAction, after any confirmation.
     */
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
     * Rebuilds the full packed color from the controls: the picker's alpha byte is masked off,
     * then the top byte is filled with the white level or 0xFF.
     */
    private void changeColor()
    {
        Integer rgbColor = 0x00FFFFFF & picker.getColor();
        DevRGBLight dr = (DevRGBLight) mDevice;

        // Update color according to white or RGB mode
        if(dr.hasWhiteChannel())
        {
            // Treats the bar as a percentage and maps it back to 0..255 with integer division: 50
            // gives 12750 / 100 = 127, so a level of 128 read in as 50 comes back as 127.
            int whiteValue = (whiteBar.getProgress() * 255) / 100;
            changeColor(rgbColor | (whiteValue << 24));
        }
        else
        {
            // Without a white channel the top byte becomes 0xFF, so the device receives the same
            // opaque value the picker shows, e.g. 0xFFFF0000 for red.
            changeColor(rgbColor | 0xFF000000);
        }
    }

    /**
     * Color changes from the wheel, saturation bar and white bar all end here and reach
     * setColorValueFromUI only through the confirmation step.
     */
    private void changeColor(final int color)
    {
        askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction()
        {
            @Override
            public void performAction()
            {
                // All eight hex digits are logged so the white byte shows next to RGB, e.g.
                // #7FFF0000.
                IHUtils.logDebug(TAG, "Changing color to " + String.format("#%08X", (0xFFFFFFFF & color)));

                // Change color
                ((DevRGBLight) mDevice).setColorValueFromUI(color);
                Toast.makeText(getContext(),
                        getContext().getString(AppResources.StringRes.toast_rgblight,
                                mDevice.getName()), Toast.LENGTH_SHORT).show();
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
        // The views are looked up again rather than read from the fields, so they are disabled
        // even when setupWidget has not stored them.
        Button on = (Button) findViewById(AppResources.IdRes.sw_on);
        Button off = (Button) findViewById(AppResources.IdRes.sw_off);
        SaturationBar satBar = (SaturationBar) findViewById(AppResources.IdRes.satBar);
        VerticalSeekBar brightBar = (VerticalSeekBar) findViewById(AppResources.IdRes.brightnessbar);
        VerticalSeekBar whiteBar = (VerticalSeekBar) findViewById(AppResources.IdRes.whitebar);
        ColorPicker picker = (ColorPicker) findViewById(AppResources.IdRes.picker);
        // Buttons lose click and long-click handling and the bars and picker are disabled, so
        // touches in edit mode cannot switch or recolor the light; only afterwards is the
        // edit-mode listener passed to the base class.
        if(on != null)
        {
            on.setClickable(false);
            on.setLongClickable(false);
        }
        if(off != null)
        {
            off.setClickable(false);
            off.setLongClickable(false);
        }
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
