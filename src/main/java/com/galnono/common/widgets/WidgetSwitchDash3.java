/*
 * Read-only dashboard widget for a switch or dimmer. It shows the on/off icon and current power
 * exactly as the actionable switch widgets do, but attaches no listeners, and isActionWidget
 * returns false. setupWidget runs the base setup and then updateWidget, which derives valueToUse
 * from the device status and picks the ViewSwitcher child. The changeIcons methods fill the two
 * image views the switcher alternates between.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;

/**
 * Same as Dash2 but no action.
 */
public class WidgetSwitchDash3 extends IHDashDeviceWidget implements ICustomizableIcon {

    // Static -----
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_switch_dash_3;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_switch_dash3_desc;


    // Attributes/members -----
	private static final String TAG = "IH_WidgetSwitchDash3";

    /**
     * Last on/off state from updateWidget; a null status counts as off.
     */
    protected boolean valueToUse = false;


    // Setup -----
    public WidgetSwitchDash3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    // Methods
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
                // getStatus is a boxed Boolean, so it is null-checked before unboxing.
                if ((devb != null) && (devb.getStatus() != null) && (devb.getStatus())) {
                    valueToUse = true;
                } else {
                    valueToUse = false;
                }

                // Switch icons
                if (iconSwitcher != null) {
                    // Child 1 shows on and child 0 shows off, swapped when invertIcons is set; for
                    // example OFF with invertIcons true shows child 1. setDisplayedChild is called
                    // only when the child would change.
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
                    // Without a power reading, the text is hidden instead of showing an old value.
                    if (curEnergy != null) {
                        iconText.setVisibility(View.VISIBLE);
                        String energyStr = IHUtils.formatValueWithUnit(curEnergy, devb.getEnergyUnit());
                        if (iconText != null) iconText.setText(energyStr);
                    } else {
                        iconText.setVisibility(View.GONE);
                    }

                    updateUIElements();
                    handleUnknownStatus(mDevice.isStatusUnknown());
                }
            } catch (Exception e) {
                // Failures, including a failed cast of mDevice to DevSwitch, are only logged.
                IHUtils.logErrorWithThrowable(TAG, "Error while updateWidget", e);
            }
        }
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
        // Draws the initial state once base setup is done; no click handling follows.
        updateWidget();
    }

    @Override
    public void changeIcons(Uri iconUri, int state) {
        if (iconUnChanged(iconUri, state))
            return;

        ImageView iconView = null;
        // Only states 2 (on) and 0 (off) map to a view; other values load nothing.
        if (state == 2) {
            iconView = (ImageView) findViewById(AppResources.IdRes.sw_value_on);
        } else if (state == 0) {
            iconView = (ImageView) findViewById(AppResources.IdRes.sw_value_off);
        }

        if (iconView != null) {
            // noFade makes Picasso show the loaded image without fading it in.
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
            // dashIcon flag 1 is the on image and 0 the off image; nothing loads unless both views
            // exist.
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(icon, 1)).noFade().into(iconViewOn);
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(icon, 0)).noFade().into(iconViewOff);
        }
    }

    @Override
    public void changeIconDefault() {
        // A custom drawable wins over a custom URL, which wins over the current icon set's
        // DEV_SWITCH dash icon; the custom sources apply one image to both states.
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
        return false;
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        // Unlike the actionable variants, there is no isActionnable check, since this widget never
        // commands the device.
        return ((device instanceof DevSwitch) || (device instanceof DevDimmer));
    }
}
