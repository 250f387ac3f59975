/*
 * Dashboard tile for an RGB light with On, Off and Color buttons, an icon switcher for the on/off
 * state, and an optional power reading. updateWidget reads the device status into valueToUse. It
 * uses that value to pick the switcher child (swapped when invertIcons is set) and to bold and
 * color the active button, and it tints the Color button's text with the light's color.
 * setupWidget runs updateWidget once and then wires the buttons: On and Off go through
 * askConfirmationIfNeeded before sending a status, and Color opens an RGBLightDialog.
 * enterEditMode stops the three buttons from taking clicks before handing off to the parent.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galnono.common.common.AutoFitTextView;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevRGBLight;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.IHUtils;
import com.galnono.common.AppResources.ColorRes;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;

public class WidgetRGBLightDash extends IHDashDeviceWidget implements ICustomizableIcon {
    public static final String TAG = "IH_WidgetRGBLightDash";

    public static int WIDGET_LAYOUTRESOURCE = LayoutRes.widget_rgblight_dash;
    public static int WIDGET_DESCRIPTION = StringRes.widget_rgblight_dash_desc;

    /**
     * True only when the device reports a non-null true status, so an unknown status counts as
     * off.
     */
    protected boolean valueToUse = false;

    public WidgetRGBLightDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateWidget() {
        TextView energyView = (TextView) this.findViewById(IdRes.energy_val);
        ViewSwitcher iconSwitcher = (ViewSwitcher) findViewById(IdRes.iconswitcher);

        // In demo mode a fixed sample power is shown and nothing else on the tile is refreshed.
        if (isDemoMode)
            energyView.setText("123 W");
        else {
            try {
                DevRGBLight d = (DevRGBLight) mDevice;

                valueToUse = ((null != d.getStatus()) && d.getStatus()) ? true : false;

                // Icon switcher
                int displayedChild = -1;
                if (null != iconSwitcher) {
                    // The child index follows the status, 1 for on and 0 for off, and the two are
                    // swapped when invertIcons is set.
                    if (valueToUse) displayedChild = (invertIcons) ? 0 : 1;
                    else displayedChild = (invertIcons) ? 1 : 0;

                    // Avoids a redundant switch when the right child is already shown.
                    if (iconSwitcher.getDisplayedChild() != displayedChild) {
                        iconSwitcher.setDisplayedChild(displayedChild);
                    }
                }

                // On/Off buttons
                Button btnOn = ((Button) this.findViewById(IdRes.sw_on));
                Button btnOff = ((Button) this.findViewById(IdRes.sw_off));

                int greyTextColor = mIHm.mCurTheme.getDefaultTextColor();
                // With a known status, the active button is bold and colored (green for on, red
                // for off) and the other is bold-free and grey. With an unknown status, both
                // buttons are italic and grey.
                if (null != d.getStatus()) {
                    btnOn.setTypeface(null, (valueToUse) ? Typeface.BOLD : Typeface.NORMAL);
                    btnOff.setTypeface(null, (valueToUse) ? Typeface.NORMAL : Typeface.BOLD);

                    int colorSwitchedOff = ContextCompat.getColor(mIHm.getContext(), ColorRes.btn_red);
                    int colorSwitchedOn = ContextCompat.getColor(mIHm.getContext(), ColorRes.btn_green);

                    btnOn.setTextColor((valueToUse) ? colorSwitchedOn : greyTextColor);
                    btnOff.setTextColor((valueToUse) ? greyTextColor : colorSwitchedOff);
                } else {
                    btnOn.setTypeface(null, Typeface.ITALIC);
                    btnOff.setTypeface(null, Typeface.ITALIC);
                    btnOn.setTextColor(greyTextColor);
                    btnOff.setTextColor(greyTextColor);
                }


                // Update current power value (Optional)
                Double curPower = d.getCurPower();
                if (null != curPower) {
                    energyView.setVisibility(VISIBLE);

                    String usage = IHUtils.formatValueWithUnit(curPower, d.getEnergyUnit());
                    if (null != energyView)
                        energyView.setText(usage);
                } else
                    energyView.setVisibility(GONE);

                // Color button
                AutoFitTextView sw_color = ((AutoFitTextView) this.findViewById(IdRes.sw_color));
                if (null != d.getColor()) {
                    // Drops the stored alpha byte and forces full opacity, so 0x00FF8800 becomes
                    // 0xFFFF8800 and a color stored with zero alpha still shows.
                    int background = Integer.valueOf(d.getColor() & 0x00FFFFFF | 0xFF000000);
                    sw_color.setTextColor(background);
                }

                updateUIElements();

                handleUnknownStatus(mDevice.isStatusUnknown());
            } catch (Exception e) {
                IHUtils.logWarningWithThrowable(TAG, "Warning : exception in updateWidget", e);
            }
        }
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        // On/Off/Color buttons
        Button btnOn = ((Button) this.findViewById(IdRes.sw_on));
        Button btnOff = ((Button) this.findViewById(IdRes.sw_off));
        AutoFitTextView sw_color = ((AutoFitTextView) this.findViewById(IdRes.sw_color));

        // Runs before the listeners are wired, so the buttons show the current status right away.
        updateWidget();

        // In demo mode, or when any button is missing from the layout, no listeners are attached
        // and the tile only displays.
        if (!isDemoMode && null != btnOn && null != btnOff && null != sw_color) {
            final DevRGBLight dr = (DevRGBLight) mDevice;

            // On
            btnOn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                        @Override
                        public void performAction() {
                            // Sends the on command after confirmation, shows a toast naming the
                            // device, then records the widget action.
                            dr.setStatusFromUI(true);
                            Toast.makeText(getContext(), getContext().getString(StringRes.toast_switch, dr.getName(), "ON"), Toast.LENGTH_SHORT).show();

                            trackWidgetAction();
                        }

                        @Override
                        public void cancelAction() {
                        }
                    });
                }
            });
            // Off
            btnOff.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                        @Override
                        public void performAction() {
                            dr.setStatusFromUI(false);
                            Toast.makeText(getContext(), getContext().getString(StringRes.toast_switch, dr.getName(), "OFF"), Toast.LENGTH_SHORT).show();

                            trackWidgetAction();
                        }

                        @Override
                        public void cancelAction() {
                        }
                    });
                }
            });

            // Color button
            sw_color.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Opens the color picker for this device; no confirmation is asked here,
                    // unlike On and Off.
                    RGBLightDialog rgbDemoDlg = new RGBLightDialog(activity, (DevRGBLight) mDevice);
                    rgbDemoDlg.show();
                }
            });
        }
    }

    @Override
    public void changeIcons(Uri iconUri, int slot) {
        // Skips the reload when iconUnChanged reports the same icon for this slot. Slot 2 targets
        // the on image and slot 0 the off image; other slots are ignored.
        if (!iconUnChanged(iconUri, slot)) {
            ImageView iv = null;

            if(slot == 2)
                iv = ((ImageView)findViewById(IdRes.sw_value_on));
            else if(slot == 0) {
                iv = ((ImageView) findViewById(IdRes.sw_value_off));
            }

            // Update icon
            if(iv != null && iconUri != null)
                mIHm.getDashIconsPicassoDownloader().load(iconUri).noFade().into(iv);
        }
    }

    @Override
    public void changeIcons(int newIcon) {
        if (!iconUnChanged(newIcon)) {
            ImageView ivOn = ((ImageView) findViewById(IdRes.sw_value_on));
            ImageView ivOff = ((ImageView) findViewById(IdRes.sw_value_off));

            // Update icon
            if (null != ivOn && null != ivOff) {
                // Variant 1 of the icon goes to the on image and variant 0 to the off image.
                mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(newIcon, 1)).noFade().into(ivOn);
                mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(newIcon, 0)).noFade().into(ivOff);
            }
        }
    }

    @Override
    public void changeIconDefault() {
        // A custom icon is applied to both slots, so on and off look the same. Without one, the
        // theme's dimmer dash icon pair is used.
        if (null != customDefaultIconImage()) {
            Uri customDefaultUri = IHUtils.getDrawableUri(getContext(), customDefaultIconImage());
            changeIcons(customDefaultUri, 0);
            changeIcons(customDefaultUri, 2);
        } else if (null != customDefaultIconUrl()) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
            changeIcons(Uri.parse(customDefaultIconUrl()), 2);
        } else
            changeIcons(mIHm.mCurIcons.DEV_DIMMER.dash);
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        // Accepts only RGB lights that report themselves as actionable.
        return (device instanceof DevRGBLight && ((DevRGBLight) device).isActionnable());
    }

    @Override
    public void enterEditMode(OnTouchListener listener) {
        // The buttons stop taking clicks and long clicks so that touches reach the edit listener
        // given to the parent. Their click listeners stay attached.
        Button btnOn = ((Button) this.findViewById(IdRes.sw_on));
        Button btnOff = ((Button) this.findViewById(IdRes.sw_off));
        AutoFitTextView sw_color = ((AutoFitTextView)this.findViewById(IdRes.sw_color));

        // On
        if(null != btnOn) {
            btnOn.setClickable(false);
            btnOn.setLongClickable(false);
        }
        // Off
        if(null != btnOff) {
            btnOff.setClickable(false);
            btnOff.setLongClickable(false);
        }
        // Color
        if(null != sw_color) {
            sw_color.setClickable(false);
            sw_color.setLongClickable(false);
        }

        super.enterEditMode(listener);
    }
}
