/*
 * Dashboard widget that turns the on/off icon itself into a toggle for an actionable switch, while
 * still showing current power. setupWidget runs the base setup, keeps the ViewSwitcher in vsSwitch
 * and draws the state with updateWidget. Outside demo mode, a click flips the switcher and sends
 * the matching state after askConfirmationIfNeeded, and a long click opens the popup menu.
 * updateWidget later resyncs the switcher from the device status, and enterEditMode uses vsSwitch
 * to turn both kinds of click off.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;

public class WidgetSwitchDash5 extends IHDashDeviceWidget implements ICustomizableIcon {

    // Static -----
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_switch_dash_5;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_switch_dash5_desc;


    // Attributes/members -----
    private static final String TAG = "IH_WidgetSwitchDash";

    /**
     * Last on/off state from updateWidget; a null status counts as off.
     */
    protected boolean valueToUse = false;
    /**
     * Set in setupWidget and read by the click handler and enterEditMode; it stays null until
     * setup runs.
     */
    private ViewSwitcher vsSwitch;


    // Setup -----
    public WidgetSwitchDash5(Context context, AttributeSet attrs) {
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
                // A null device or status gives off; the boxed Boolean is checked before unboxing.
                if ((devb != null) && (devb.getStatus() != null) && (devb.getStatus())) {
                    valueToUse = true;
                } else {
                    valueToUse = false;
                }

                // Switch icons
                if (iconSwitcher != null) {
                    // Child 1 means on and child 0 means off unless invertIcons swaps them, which
                    // matches what the click handler sends. The child is set only when it changes.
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
                    if (curEnergy != null) {
                        iconText.setVisibility(View.VISIBLE);
                        String energyStr = IHUtils.formatValueWithUnit(curEnergy, devb.getEnergyUnit());
                        if (iconText != null) iconText.setText(energyStr);
                    } else {
                        // No power reading hides the text view.
                        iconText.setVisibility(View.GONE);
                    }

                    updateUIElements();
                    handleUnknownStatus(mDevice.isStatusUnknown());
                }
            } catch (Exception e) {
                // Exceptions, such as a failed DevSwitch cast, are only logged.
                IHUtils.logErrorWithThrowable(TAG, "Error while updateWidget", e);
            }
        }
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
        vsSwitch = ((ViewSwitcher)findViewById(AppResources.IdRes.iconswitcher));

        // The initial state is drawn before the listeners attach, so the first toggle starts from
        // the child matching the device status.
        updateWidget();

        if (!isDemoMode && vsSwitch != null) {
            vsSwitch.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final ImageView offIcon = (ImageView) findViewById(AppResources.IdRes.sw_value_off);
                            askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                                @Override
                                public void performAction() {
                                    boolean onOff;
                                    // The switcher flips before the command is sent, and the new
                                    // child gives the state: 0 to 1 sends !invertIcons, and 1 to 0
                                    // sends invertIcons. For example, with invertIcons false,
                                    // tapping while child 0 shows moves to child 1 and sends ON.
                                    if (vsSwitch.getDisplayedChild() == 0) {
                                        vsSwitch.setDisplayedChild(1);
                                        onOff = !invertIcons;
                                    } else {
                                        vsSwitch.setDisplayedChild(0);
                                        onOff = invertIcons;
                                    }
                                    // If mDevice is not a DevSwitch, the icon still flips but no
                                    // command, toast or tracking happens.
                                    if (mDevice instanceof DevSwitch) {
                                        DevSwitch ds = (DevSwitch)mDevice;
                                        ds.setStatusFromUI(onOff);
                                        Toast.makeText(
                                                getContext(),
                                                getContext().getString(AppResources.StringRes.toast_switch, ds.getName(), onOff ? "ON" : "OFF"),
                                                Toast.LENGTH_SHORT
                                        ).show();
                                        trackWidgetAction();
                                    }
                                }

                                @Override
                                public void cancelAction() {

                                }
                            });
                        }
                    }
            );
            // Show popup menu when long-click
            vsSwitch.setOnLongClickListener(
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            ((DashboardActivity)activity).draggedWidget = WidgetSwitchDash5.this;
                            showPopupMenu();
                            return true;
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
        // State 2 fills the on image and 0 the off image; other states load nothing.
        if (state == 2) {
            iconView = (ImageView) findViewById(AppResources.IdRes.sw_value_on);
        } else if (state == 0) {
            iconView = (ImageView) findViewById(AppResources.IdRes.sw_value_off);
        }

        if (iconView != null) {
            // noFade makes Picasso show the image without a fade-in.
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
            // dashIcon flag 1 is on and 0 is off; images load only when both views exist.
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(icon, 1)).noFade().into(iconViewOn);
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(icon, 0)).noFade().into(iconViewOff);
        }
    }

    @Override
    public void changeIconDefault() {
        // A custom drawable comes first, then a custom URL, then the current set's DEV_SWITCH dash
        // icon; the custom sources apply one image to both states.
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
        // Only actionable switches or dimmers qualify, because a click commands the device.
        return ((device instanceof DevSwitch || device instanceof DevDimmer) && ((DevSwitch) device).isActionnable());
    }

    @Override
    public void enterEditMode(View.OnTouchListener onDragListener) {
        // Disable clicks on the switcher
        if (vsSwitch != null) {
            // Clicks and long clicks are turned off on the switcher, so edit-mode taps neither
            // toggle the device nor open the popup; this is skipped if setupWidget never ran.
            vsSwitch.setClickable(false);
            vsSwitch.setLongClickable(false);
        }

        super.enterEditMode(onDragListener);
    }
}
