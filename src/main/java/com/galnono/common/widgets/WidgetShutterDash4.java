/*
 * Dashboard widget for a shutter with open and close buttons, a three-state icon flipper, and bold
 * text on the button that matches the current position. setupWidget wires the buttons to
 * DevShutter commands once a real device is bound. updateWidget refreshes the icon and the button
 * emphasis from the position on each refresh, and the changeIcons methods fill the closed, opened
 * and dimmed icon views. Default icons come from the current icon set's curtain entry. Shutters
 * behind a ZiBase connector get a persisted invert toggle, and edit mode disables both buttons.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.IHViewFlipper;
import com.galnono.common.connectors.IHConn_ZiBase;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.menu.CheckableItem;
import com.galnono.common.menu.DialogItem;

import java.util.List;

public class WidgetShutterDash4 extends IHDashDeviceWidget implements ICustomizableIcon {
    public static int WIDGET_LAYOUTRESOURCE = LayoutRes.widget_shutter_dash_4;
    public static int WIDGET_DESCRIPTION = StringRes.widget_shutter_dash_4_desc;

    public WidgetShutterDash4(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Exceptions are printed and swallowed, including a failed cast and a button lookup that
     * returns null. updateUIElements still runs after them.
     */
    @Override
    public void updateWidget() {
        try {
            DevShutter dev = (DevShutter) mDevice;
            Integer val = dev != null ? dev.getPosition() : null;
            final IHViewFlipper flipper =  (IHViewFlipper) findViewById(IdRes.iconswitchershutter);
            // Exactly 0 selects child 0 and exactly 100 selects child 2, with the two swapped when
            // invertIcons is set. Any other value, or a null position, shows child 1.
            if (flipper != null) {
                // Children: 0 = closed, 1 = intermediate, 2 = opened (swapped when icons are inverted)
                if (val != null && val == 0)
                    flipper.setDisplayedChild(!invertIcons ? 0 : 2);
                else if (val != null && val == 100)
                    flipper.setDisplayedChild(invertIcons ? 0 : 2);
                else
                    flipper.setDisplayedChild(1);
            }

            // Emphasis is skipped when the position is null. Any value above zero bolds the open
            // button and sets the close button to normal. For example, 50 bolds open, while 0, or
            // any value below zero, bolds close.
            if (val != null) {
                // Highlight the button matching the current state
                Button openBtn = (Button) findViewById(IdRes.sw_on);
                Button closeBtn = (Button) findViewById(IdRes.sw_off);
                openBtn.setTypeface(null, val > 0 ? Typeface.BOLD : Typeface.NORMAL);
                closeBtn.setTypeface(null, val > 0 ? Typeface.NORMAL : Typeface.BOLD);
            }

            // Passes false when no device is bound.
            handleUnknownStatus(mDevice != null && mDevice.isStatusUnknown());
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateUIElements();
    }

    /**
     * Handlers are attached only outside demo mode with a device bound. Each handler captures the
     * DevShutter from setup time, while the confirmation text reads mDevice's name at click time.
     * No stop handler is wired here.
     */
    @Override
    public void setupWidget() {
        super.setupWidget();

        if (!isDemoMode && mDevice != null) {
            final DevShutter dev = (DevShutter) mDevice;
            TextView shutterOn = (TextView) findViewById(IdRes.sw_on);
            shutterOn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The open command (target position 100) and its toast run only from
                    // performAction. performAction is passed to askConfirmationIfNeeded together
                    // with a cancelAction that does nothing.
                    askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()),
                            new IDashAction() {
                                @Override
                                public void performAction() {
                                    trackWidgetAction();

                                    // Open shutter
                                    dev.setPositionFromUI(100);
                                    Toast.makeText(getContext(),
                                            getContext().getString(StringRes.toast_shutter_opening, dev.getName()),
                                            Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void cancelAction() {
                                }
                            });
                }
            });
            TextView shutterOff = (TextView) findViewById(IdRes.sw_off);
            shutterOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same confirmation flow as the open button, with target position 0.
                    askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()),
                            new IDashAction() {
                                @Override
                                public void performAction() {
                                    trackWidgetAction();

                                    // Close shutter
                                    dev.setPositionFromUI(0);
                                    Toast.makeText(getContext(),
                                            getContext().getString(StringRes.toast_shutter_closing, dev.getName()),
                                            Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void cancelAction() {
                                }
                            });
                }
            });
        }
    }

    /**
     * Index 0 targets the closed view, 1 the opened view and 2 the dimmed view. Other indexes, a
     * null URI or a missing view load nothing.
     */
    @Override
    public void changeIcons(Uri dashIconUri, int index) {
        if (!iconUnChanged(dashIconUri, index)) {
            ImageView shutterImage = null;
            if (index == 2)
                shutterImage = (ImageView) findViewById(IdRes.shutter_position_dimmed);
            else if (index == 0)
                shutterImage = (ImageView) findViewById(IdRes.shutter_position_closed);
            else if (index == 1)
                shutterImage = (ImageView) findViewById(IdRes.shutter_position_opened);
            if (shutterImage != null && dashIconUri != null)
                mIHm.getDashIconsPicassoDownloader().load(dashIconUri).noFade().into(shutterImage);
        }
    }

    /**
     * dashIcon(idx, n) for n = 0, 2 and 1 fills the closed, dimmed and opened views without fade.
     * All three loads are skipped when the closed view is missing.
     */
    @Override
    public void changeIcons(int idx) {
        if (!iconUnChanged(idx)) {
            ImageView shutterClosed = (ImageView) findViewById(IdRes.shutter_position_closed);
            if (shutterClosed != null) {
                mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(idx, 0)).noFade().into(shutterClosed);
                ImageView shutterDimmed = (ImageView) findViewById(IdRes.shutter_position_dimmed);
                mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(idx, 2)).noFade().into(shutterDimmed);
                ImageView shutterOpened = (ImageView) findViewById(IdRes.shutter_position_opened);
                mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(idx, 1)).noFade().into(shutterOpened);
            }
        }
    }

    /**
     * Priority is a custom drawable resource, then a custom URL, each applied to all three slots.
     * Otherwise the curtain entry of the current icon set is used.
     */
    @Override
    public void changeIconDefault() {
        if (customDefaultIconImage() != null) {
            Uri imgUri = IHUtils.getDrawableUri(getContext(), customDefaultIconImage());
            changeIcons(imgUri, 0);
            changeIcons(imgUri, 1);
            changeIcons(imgUri, 2);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
            changeIcons(Uri.parse(customDefaultIconUrl()), 1);
            changeIcons(Uri.parse(customDefaultIconUrl()), 2);
        } else
            changeIcons(mIHm.mCurIcons.DEV_CURTAIN.dash);
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    @Override
    public boolean validateDevice(IHDevice dev) {
        return dev instanceof DevShutter;
    }

    /**
     * Adds the invert toggle only for a validated shutter behind a ZiBase connector.
     */
    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        List<DialogItem> result = super.getConfigurationMenuItems();

        if (mDevice != null
                && mDevice.getConnector() instanceof IHConn_ZiBase
                && validateDevice(mDevice)) {
            result.add(new CheckableItem() {
                @Override
                public String getName(Context context) {
                    return context.getString(StringRes.menu_shutterinvert);
                }

                // Flips the device's current inverted flag and commits it synchronously under the
                // unique id plus "_INVERT", then sets it on the device. A device that is not
                // inverted ends up stored and set as true.
                @Override
                public boolean onClick(IHDevActivity act, View view) {
                    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(act);
                    boolean newStatus = !isChecked(act, view);
                    // Persist the inversion setting for this device
                    SharedPreferences.Editor setter = p.edit();
                    setter.putBoolean(mDevice.getUniqueId() + "_INVERT", newStatus);
                    setter.commit();
                    ((DevShutter) mDevice).setInverted(newStatus);
                    return true;
                }

                // Mirrors the device's inverted flag; anything that is not a DevShutter shows as
                // unchecked.
                @Override
                public boolean isChecked(Context context, View view) {
                    if (mDevice instanceof DevShutter)
                        return ((DevShutter) mDevice).isInverted();
                    return false;
                }
            });
        }

        return result;
    }

    /**
     * Disables click and long click on both buttons, with each lookup null-checked, before handing
     * over to the base class. This keeps the open and close handlers from firing while editing.
     */
    @Override
    public void enterEditMode(OnTouchListener draggableTouchListener) {
        TextView shutterOn = (TextView) findViewById(IdRes.sw_on);
        TextView shutterOff = (TextView) findViewById(IdRes.sw_off);
        if (shutterOn != null) {
            shutterOn.setClickable(false);
            shutterOn.setLongClickable(false);
        }
        if (shutterOff != null) {
            shutterOff.setClickable(false);
            shutterOff.setLongClickable(false);
        }
        super.enterEditMode(draggableTouchListener);
    }
}
