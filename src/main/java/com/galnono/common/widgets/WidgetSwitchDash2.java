/*
 * Dashboard widget for an actionable switch device. It shows the on/off state as one of two icons
 * in a ViewSwitcher, shows the current power when the device reports it, and offers ON, OFF and
 * pulse buttons. setupWidget runs the base setup, draws the current state through updateWidget,
 * then wires the buttons, each of which goes through askConfirmationIfNeeded before commanding the
 * device. updateWidget recomputes valueToUse and the displayed icon from the device on each call.
 * The changeIcons methods fill the two image views the switcher alternates between, and
 * enterEditMode disables the buttons before handing over to the base class.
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

public class WidgetSwitchDash2 extends IHDashDeviceWidget implements ICustomizableIcon {

    // Static -----
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_switch_dash_2;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_switch_dash2_desc;


    // Attributes/members -----
    private final String TAG = "IH_WidgetSwitchDash2";

    /**
     * Last on/off state computed by updateWidget; a null status counts as off.
     */
    protected boolean valueToUse = false;


    // Setup -----
    public WidgetSwitchDash2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    // Methods -----
    @Override
    public void updateWidget() {
        TextView iconText = (TextView) findViewById(AppResources.IdRes.energy_val);
        ViewSwitcher iconSwitcher = (ViewSwitcher) findViewById(AppResources.IdRes.iconswitcher);

        // In demo mode, show fake data
        if (isDemoMode) {
            iconText.setText("123 W");
        } else {
            try {
                DevSwitch devb = (DevSwitch) mDevice;
                // getStatus returns a boxed Boolean, so it is null-checked before unboxing; a
                // missing device or unknown status falls through to off.
                if ((devb != null) && (devb.getStatus() != null) && (devb.getStatus())) {
                    valueToUse = true;
                } else {
                    valueToUse = false;
                }

                // Switch icons
                if (iconSwitcher != null) {
                    // Child 1 is the on icon and child 0 the off icon unless invertIcons swaps
                    // them; for example status ON with invertIcons true shows child 0. Each branch
                    // calls setDisplayedChild only when the child differs, so an unchanged status
                    // does not switch again.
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
                    // When the device reports no power, the text view is hidden rather than left
                    // showing an old value.
                    if (curEnergy != null) {
                        iconText.setVisibility(View.VISIBLE);
                        String energyStr = IHUtils.formatValueWithUnit(curEnergy, devb.getEnergyUnit());
                        if (iconText != null) iconText.setText(energyStr);
                    } else {
                        iconText.setVisibility(View.GONE);
                    }

                    // These two base-class refreshes run only when a device is bound.
                    updateUIElements();
                    handleUnknownStatus(mDevice.isStatusUnknown());
                }
            } catch (Exception e) {
                // Any exception in the refresh, such as a failed cast of mDevice to DevSwitch, is
                // logged and the widget keeps its previous display.
                IHUtils.logErrorWithThrowable(TAG, "Error while updateWidget", e);
            }
        }
    }

    @Override
    public void setupWidget() {
        // Base setup runs first, then updateWidget draws the initial state before any listener
        // exists.
        super.setupWidget();
        Button on = (Button) findViewById(AppResources.IdRes.sw_on);
        Button off = (Button) findViewById(AppResources.IdRes.sw_off);
        Button pulse = (Button) findViewById(AppResources.IdRes.sw_pulse);
        View pulseLayout = findViewById(AppResources.IdRes.pulse_layout);

        updateWidget();

        // Listeners are attached only outside demo mode and only when all three buttons are in the
        // layout; if any one is missing, none of them gets a listener.
        if (!isDemoMode && on != null && off != null && pulse != null) {
            // The device is captured once here, so the commands go to the device bound at setup
            // time.
            final DevSwitch ds = (DevSwitch) mDevice;
            on.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                                @Override
                                public void performAction() {
                                    // performAction runs once the confirmation is accepted or not
                                    // required; cancelAction does nothing, leaving the device
                                    // untouched.
                                    ds.setStatusFromUI(true);
                                    Toast.makeText(getContext(), getContext().getString(AppResources.StringRes.toast_switch, ds.getName(), "ON"), Toast.LENGTH_SHORT).show();
                                    trackWidgetAction();
                                }

                                @Override
                                public void cancelAction() {

                                }
                            });
                        }
                    }
            );
            off.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                                @Override
                                public void performAction() {
                                    ds.setStatusFromUI(false);
                                    Toast.makeText(getContext(), getContext().getString(AppResources.StringRes.toast_switch, ds.getName(), "OFF"), Toast.LENGTH_SHORT).show();
                                    trackWidgetAction();
                                }

                                @Override
                                public void cancelAction() {

                                }
                            });
                        }
                    }
            );
            pulse.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                                @Override
                                public void performAction() {
                                    // A pulse calls sendPulseToBox and shows a toast but, unlike
                                    // ON and OFF, does not call trackWidgetAction.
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
            // The pulse row is hidden for devices that cannot pulse; because this sits inside the
            // non-demo block, demo mode keeps it visible.
            if (! ds.isPulseable() && pulseLayout != null) pulseLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void changeIcons(Uri iconUri, int state) {
        // Skips reloading when iconUnChanged returns true for this uri and state.
        if (iconUnChanged(iconUri, state))
            return;

        ImageView iconView = null;
        // State 2 targets the on image and state 0 the off image; any other state loads nothing.
        if (state == 2) {
            iconView = (ImageView) findViewById(AppResources.IdRes.sw_value_on);
        } else if (state == 0) {
            iconView = (ImageView) findViewById(AppResources.IdRes.sw_value_off);
        }

        if (iconView != null) {
            // Picasso loads the image asynchronously into the view; noFade shows it without the
            // fade-in animation.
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
            // Flag 1 of dashIcon gives the on image and 0 the off image; both load only when both
            // views exist.
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(icon, 1)).noFade().into(iconViewOn);
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(icon, 0)).noFade().into(iconViewOff);
        }
    }

    @Override
    public void changeIconDefault() {
        // Precedence is a custom drawable, then a custom URL, then the DEV_SWITCH dash icon of the
        // current icon set; the custom sources put the same image on both states 0 and 2.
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
        // Accepts switches and dimmers only when isActionnable is true, because this widget sends
        // commands; a dimmer is cast to DevSwitch for that check.
        return ((device instanceof DevSwitch || device instanceof DevDimmer) && ((DevSwitch) device).isActionnable());
    }

    @Override
    public void enterEditMode(View.OnTouchListener onDragListener) {
        // Disable buttons
        Button on = (Button) findViewById(AppResources.IdRes.sw_on);
        Button off = (Button) findViewById(AppResources.IdRes.sw_off);
        Button pulse = (Button) findViewById(AppResources.IdRes.sw_pulse);
        // Clicks and long clicks are disabled on each button present, so taps in edit mode cannot
        // command the device; the base class then applies edit mode with the drag listener.
        if (on != null) {
            on.setClickable(false);
            on.setLongClickable(false);
        }
        if (off != null) {
            off.setClickable(false);
            off.setLongClickable(false);
        }
        if (pulse != null) {
            pulse.setClickable(false);
            pulse.setLongClickable(false);
        }

        super.enterEditMode(onDragListener);
    }
}
