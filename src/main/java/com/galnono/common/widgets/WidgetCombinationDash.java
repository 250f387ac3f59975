/*
 * Drives a dashboard tile for a combination device. It mirrors the device's boolean status as one
 * of two icons in a view switcher, shows the device label and wires a pulse button that sends a
 * pulse through a confirmation step. setupWidget runs the parent setup, draws the current state
 * through updateWidget and only then attaches the pulse listener. Icons can be replaced per state
 * from a URI or for both states from a theme, and changeIconDefault chooses between these sources.
 * Entering edit mode disables the pulse button before the parent's edit handling runs.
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
import com.galnono.common.common.AutoFitTextView;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevCombination;
import com.galnono.common.devices.IHDevice;

/**
 *
 * Graphical user interface controller for Combinations.
 *
 */
public class WidgetCombinationDash extends IHDashDeviceWidget implements ICustomizableIcon {
    // Resource ids
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_combination_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_combination_dash_desc;

    // Current combination status
    protected boolean valueToUse = false;

    /*****************************************************************************************************
     *-----------------------------------------CONSTRUCTORS-------------------------------------------*
     ****************************************************************************************************/
    /**
     * Constructor. Used by LayoutInflater to build this view from an XML file.
     * @param context Android context
     */
    public WidgetCombinationDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /*****************************************************************************************************
     *-----------------------------------------VIEW MANAGEMENT----------------------------------------*
     ****************************************************************************************************/
    /**
     * Update the widget based on the device.
     */
    @Override
    public void updateWidget() {
        // Regular update if we're not in edit mode
        if (!this.isInEditMode()) {
            // The layout must contain the label view, because both branches below call setText on
            // it without a null check.
            TextView tvLabel = (TextView) this.findViewById(AppResources.IdRes.label);
            ViewSwitcher switcher = ((ViewSwitcher) this.findViewById(AppResources.IdRes.iconswitcher));

            // DEMO MODE => update for sample values
            if (isDemoMode) {
                // Demo tiles show fixed sample text and never read the device or touch the
                // switcher.
                tvLabel.setText("1/3");
            }

            // REGULAR MODE => determine what to show from the device
            else if (this.mDevice != null) {
                // Any exception here is printed and swallowed, including a failed cast when the
                // bound device is not a DevCombination. Whatever was already updated before the
                // failure stays in place.
                try {
                    DevCombination mDevice = (DevCombination)this.mDevice;
                    // A null status counts as off, so an unknown state shows the off icon; the
                    // separate unknown flag is handled by handleUnknownStatus below.
                    if (mDevice.getStatus() != null && mDevice.getStatus()) {
                        valueToUse = true;
                    } else {
                        valueToUse = false;
                    }

                    // Switcher
                    if (switcher != null) {
                        // Display the correct icon, if needed
                        int neededChild = 0;
                        if (valueToUse) {
                            // Child 1 means on and child 0 means off unless invertIcons swaps
                            // them; for example, status true with invertIcons set gives child 0.
                            neededChild = invertIcons ? 0 : 1;
                        } else {
                            neededChild = invertIcons ? 1 : 0;
                        }
                        // The switcher is left untouched when the needed icon is already
                        // displayed.
                        if (switcher.getDisplayedChild() != neededChild) {
                            switcher.setDisplayedChild(neededChild);
                        }
                    }

                    // Device name label
                    tvLabel.setText(mDevice.getLabel());

                    // UI elements
                    this.updateUIElements();

                    // For unknown status
                    this.handleUnknownStatus(mDevice.isStatusUnknown());
                }

                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void setupWidget() {
        // The parent setup runs first, then updateWidget draws the current state, and only after
        // that is the click listener attached.
        super.setupWidget();

        // The pulse view is optional; a layout without it simply gets no click handler.
        AutoFitTextView tvPulse = (AutoFitTextView)this.findViewById(AppResources.IdRes.sw_pulse);

        // Update the widget
        updateWidget();

        // Pulse button
        if (! isDemoMode && tvPulse != null) {
            // The device is cast once here and captured, so each click pulses the device that was
            // bound at setup time.
            final DevCombination ds = (DevCombination) mDevice;
            tvPulse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirmation text is built from the device name at click time. The pulse
                    // and its toast live only in performAction, and cancelAction is empty, so a
                    // declined confirmation sends nothing.
                    askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                        @Override
                        public void performAction() {
                            // Send a pulse to the box
                            ds.sendPulseToBox();
                            Toast.makeText(getContext(), getContext().getString(AppResources.StringRes.toast_pulse, ds.getName()), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void cancelAction() {
                            // Do nothing
                        }
                    });
                }
            });
        }
    }

    @Override
    public void changeIcons(Uri uri, int which) {
        // Dont change if this is already the current icon
        if (iconUnChanged(uri, which)) {
            // Returning early avoids reloading an image that is already shown.
            return;
        }

        // Only which value 2 (on) or 0 (off) selects a view; any other value leaves bView null,
        // and nothing changes.
        ImageView bView = null;
        // Which => On
        if (which == 2) {
            bView = (ImageView) this.findViewById(AppResources.IdRes.sw_value_on);
        }
        // Which => Off
        else if (which == 0) {
            bView = (ImageView) this.findViewById(AppResources.IdRes.sw_value_off);
        }

        // Set background
        if (bView != null) {
            // The image goes through the dashboard's shared Picasso loader, and noFade makes it
            // appear without a fade-in.
            mIHm.getDashIconsPicassoDownloader().load(uri).noFade().into(bView);
        }
    }

    @Override
    public void changeIcons(int theme) {
        // Dont change if this is already the current icon
        if (iconUnChanged(theme)) {
            return;
        }

        ImageView btnOn = ((ImageView) this.findViewById(AppResources.IdRes.sw_value_on));
        ImageView btnOff = ((ImageView) this.findViewById(AppResources.IdRes.sw_value_off));

        // Set icons
        if (btnOn != null && btnOff != null) {
            // Both state views must exist, or neither is changed; dashIcon receives 1 for the on
            // image and 0 for the off image.
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(theme, 1)).noFade().into(btnOn);
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(theme, 0)).noFade().into(btnOff);
        }
    }

    @Override
    public void changeIconDefault() {
        // The source priority is a custom drawable first, then a custom URL, then the theme's
        // switch dash icon. The first two replace only the off icon (which 0), while the theme
        // path sets both states.
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_SWITCH.dash);
        }
    }

    /*****************************************************************************************************
     *------------------------------------------PREFERENCES-------------------------------------------*
     ****************************************************************************************************/
    @Override
    public boolean isActionWidget() {
        return true;
    }

    /*****************************************************************************************************
     *--------------------------------------DEVICE MANAGEMENT-----------------------------------------*
     ****************************************************************************************************/

    @Override
    public boolean validateDevice(IHDevice device) {
        // Only combination devices are accepted, which matches the DevCombination casts in
        // updateWidget and setupWidget.
        return device instanceof DevCombination;
    }

    /*****************************************************************************************************
     *----------------------------------------CUSTOM EVENTS-------------------------------------------*
     ****************************************************************************************************/
    @Override
    public void enterEditMode(OnTouchListener editListener) {
        AutoFitTextView tvPulse = (AutoFitTextView)this.findViewById(AppResources.IdRes.sw_pulse);

        // Disable clicking on button
        if (tvPulse != null) {
            // Clicks and long clicks are turned off before the parent's edit mode is entered, so a
            // tap while editing does not reach the pulse listener.
            tvPulse.setClickable(false);
            tvPulse.setLongClickable(false);
        }

        super.enterEditMode(editListener);
    }
}
