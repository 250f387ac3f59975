/*
 * Dashboard widget for an actionable switch. It shows the on/off icon and current power like the
 * other switch widgets, but offers only a pulse button. setupWidget runs the base setup and draws
 * the current state with updateWidget. Then, outside demo mode and when the button exists, it
 * wires the pulse button to send a pulse after askConfirmationIfNeeded. enterEditMode disables
 * that button before delegating to the base class, and the changeIcons methods fill the two image
 * views the ViewSwitcher alternates between.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;

/**
 * Same as Dash2 but without on/off.
 */
public class WidgetSwitchDash4 extends IHDashDeviceWidget implements ICustomizableIcon {

    // Static -----
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_switch_dash_4;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_switch_dash4_desc;


    // Attributes/members -----
    private final String TAG = "IH_WidgetSwitchDash4";

    /**
     * Last on/off state computed by updateWidget.
     */
    protected boolean valueToUse = false;


    // Setup -----
    public WidgetSwitchDash4(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    // Methods -----
    @Override
    public void updateWidget() {
        TextView iconText = (TextView) findViewById(AppResources.IdRes.energy_val);
        ViewSwitcher iconSwitcher = (ViewSwitcher) findViewById(AppResources.IdRes.iconswitcher);

        if (isDemoMode) {
            // Demo mode only sets placeholder text and leaves the icons alone.
            iconText.setText("123 W");
        } else {
            try {
                DevSwitch devb = (DevSwitch) mDevice;
                // A null device or null status counts as off; the boxed Boolean is checked before
                // unboxing.
                if ((devb != null) && (devb.getStatus() != null) && (devb.getStatus())) {
                    valueToUse = true;
                } else {
                    valueToUse = false;
                }

                // Switch icons
                if (iconSwitcher != null) {
                    // Child 1 is on and child 0 is off unless invertIcons swaps them; for example
                    // ON with invertIcons false shows child 1. The index is set only when it
                    // differs.
                    if (valueToUse) {   // Status = ON
                        if (invertIcons) {
                            if (iconSwitcher.getDisplayedChild() != 0) iconSwitcher.setDisplayedChild(0);
                        } else {
                            if (iconSwitcher.getDisplayedChild() != 1) iconSwitcher.setDisplayedChild(1);
                        }
                    } else {    // Status = OFF
                        if (invertIcons) {
                            if (iconSwitcher.getDisplayedChild() != 1) iconSwitcher.setDisplayedChild(1);
                        } else {
                            if (iconSwitcher.getDisplayedChild() != 0) iconSwitcher.setDisplayedChild(0);
                        }
                    }
                }

                // Set energy value
                if (devb != null) {
                    Double curEnergy = devb.getCurPower();
                    // A missing power reading hides the text view.
                    if (curEnergy != null) {
                        iconText.setVisibility(View.VISIBLE);
                        String energyStr = IHUtils.formatValueWithUnit(curEnergy, devb.getEnergyUnit());
                        if (iconText != null) iconText.setText(energyStr);
                    } else {
                        iconText.setVisibility(View.GONE);
                    }

                    // These base-class refreshes run only with a bound device.
                    updateUIElements();
                    handleUnknownStatus(mDevice.isStatusUnknown());
                }
            } catch (Exception e) {
                // Errors such as a failed DevSwitch cast are logged, not rethrown.
                IHUtils.logErrorWithThrowable(TAG, "Error while updateWidget", e);
            }
        }
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
        Button pulse = (Button) findViewById(AppResources.IdRes.sw_pulse);

        updateWidget();

        if (!isDemoMode && pulse != null) {
            // The device is captured at setup, and later clicks act on this instance.
            final DevSwitch ds = (DevSwitch) mDevice;
            pulse.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The pulse is sent only after the confirmation passes or is not
                            // needed, and cancelling does nothing. Unlike the ON/OFF actions of
                            // the other switch widgets, no trackWidgetAction call is made.
                            askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                                @Override
                                public void performAction() {
                                    ds.sendPulseToBox();
                                    Toast.makeText(
                                            getContext(),
                                            getContext().getString(AppResources.StringRes.toast_pulse, ds.getName()),
                                            Toast.LENGTH_SHORT
                                    ).show();
                                }

                                @Override
                                public void cancelAction() {

                                }
                            });
                        }
                    }
            );
        }
    }

    @Override
    public void changeIcons(Uri iconUri, int state) {
        if (iconUnChanged(iconUri, state))
            return;

        ImageView iconView = null;
        // State 2 fills the on image and state 0 the off image; other states are ignored.
        if (state == 2) {
            iconView = (ImageView) findViewById(AppResources.IdRes.sw_value_on);
        } else if (state == 0) {
            iconView = (ImageView) findViewById(AppResources.IdRes.sw_value_off);
        }

        if (iconView != null) {
            // noFade shows the Picasso load without a fade-in.
            mIHm.getDashIconsPicassoDownloader().load(iconUri).noFade().into(iconView);
        }
    }

    @Override
    public void changeIcons(int icon) {
        if (iconUnChanged(icon))
            return;

        ImageView iconViewOn = (ImageView) findViewById(AppResources.IdRes.sw_value_on);
        ImageView iconViewOff = (ImageView) findViewById(AppResources.IdRes.sw_value_off);

        if (iconViewOn != null && iconViewOff != null) {
            // dashIcon flag 1 is for on and 0 for off; nothing loads unless both views exist.
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(icon, 1)).noFade().into(iconViewOn);
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(icon, 0)).noFade().into(iconViewOff);
        }
    }

    @Override
    public void changeIconDefault() {
        // A custom drawable comes first, then a custom URL, then the current set's DEV_SWITCH dash
        // icon; the custom sources use one image for both states 0 and 2.
        if (customDefaultIconImage() != null) {
            Uri drawableUri = IHUtils.getDrawableUri(this.getContext(), customDefaultIconImage());
            changeIcons(drawableUri, 0);
            changeIcons(drawableUri, 2);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
            changeIcons(Uri.parse(customDefaultIconUrl()), 2);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_SWITCH.dash);
        }
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        // Only actionable switches or dimmers qualify, since the pulse button commands the device;
        // a dimmer is cast to DevSwitch for the check.
        return ((device instanceof DevSwitch || device instanceof DevDimmer) && ((DevSwitch) device).isActionnable());
    }

    @Override
    public void enterEditMode(View.OnTouchListener onDragListener) {
        // Disable buttons
        Button pulse = (Button) findViewById(AppResources.IdRes.sw_pulse);
        // Disabling clicks and long clicks keeps edit-mode taps from sending pulses.
        if (pulse != null) {
            pulse.setClickable(false);
            pulse.setLongClickable(false);
        }

        super.enterEditMode(onDragListener);
    }
}
