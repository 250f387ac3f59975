/*
 * Dash tile for multi-switch devices, including pilot-wire, siren and playlist ones, that shows
 * the current action's name and icon and lets the user pick a new action. setupWidget picks an
 * icon for the device type and installs a click handler that opens the multi-switch dialog, after
 * confirmation where needed. updateWidget refreshes the button text and icon from the device
 * status on each change. In demo mode no listener is set, and the button is disabled when the view
 * is attached. changeIconDefault chooses between a custom image, a custom URL and the icon table,
 * but leaves the icon alone when the status action supplies its own.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.icons.DefaultIconsTable;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevPilotWire;
import com.galnono.common.devices.DevPlaylist;
import com.galnono.common.devices.DevSiren;
import com.galnono.common.devices.IHDevice;
import com.squareup.picasso.Picasso;

/**
 * Widget for devices with a Multi-Switch status.
 */

public class WidgetMultiSwitchDash extends IHDashDeviceWidget implements ICustomizableIcon {

    public static int WIDGET_LAYOUTRESOURCE = LayoutRes.widget_multiswitch_dash;
    public static int WIDGET_DESCRIPTION = StringRes.widget_multiswitch_dash_desc;

    /**
     * Guards the attach-time setup so that it runs at most once until the next detach.
     */
    private boolean mAttached = false;

    public WidgetMultiSwitchDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetMultiSwitchDash(Context pContext) {
        this(pContext, null);
    }

    @Override
    public void setupWidget() {
        ImageView icon = (ImageView)findViewById(IdRes.icon);
        // Demo tiles and tiles with no bound device keep the icon and text from the layout.
        if (!isDemoMode() && icon != null && mDevice != null) {
            if (this.mDevice instanceof DevPilotWire) {
                icon.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.DEV_HEATER.dash, 0));
            } else if (this.mDevice instanceof DevSiren) {
                icon.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.DEV_SIREN.dash, 0));
            } else if (this.mDevice instanceof DevPlaylist) {
                icon.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.DEV_PLAYLIST.dash, 0));
            }

            // When the status is not tied to an action, the button prompts the user to choose one
            // instead of showing a status.
            if (this.mDevice instanceof DevMultiSwitch && !((DevMultiSwitch)this.mDevice).isStatusLinkedToAction()) {
                ((TextView)findViewById(IdRes.msw_button)).setText(StringRes.menu_chooseaction);
            }
        }

        super.setupWidget();

        // Only real, bound tiles react to taps, and each tap is tracked before the popup opens.
        if (!isDemoMode() && mDevice != null) {
            this.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View pV) {
                    trackWidgetAction();
                    showButtonPopup();
                }
            });
        }
    }

    /**
     * Shows a popup to select an action.
     */
    public void showButtonPopup() {
        // Devices of other types return without showing anything.
        if (!validateDevice(mDevice)) {
            return;
        }

        // The dialog opens only when askConfirmationIfNeeded calls performAction, and cancelling
        // does nothing.
        askConfirmationIfNeeded(new IDashAction() {
            @Override
            public void performAction() {
                IHUtils.showMultiSwitchDialog(activity, (DevMultiSwitch)mDevice);
            }
            @Override
            public void cancelAction() {
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mAttached) {
            mAttached = true;

            // Demo tiles get a button that is disabled and not clickable.
            if (isDemoMode()) {
                TextView demoOnFb = (TextView)findViewById(IdRes.msw_button);
                demoOnFb.setClickable(false);
                demoOnFb.setEnabled(false);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAttached) {
            mAttached = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateWidget() {
        // Status changes are ignored in demo mode or when no device is bound.
        if (!isDemoMode && mDevice != null) {
            DevMultiSwitch multiswitch = (DevMultiSwitch)mDevice;
            TextView button = (TextView)findViewById(IdRes.msw_button);
            if (multiswitch.isStatusLinkedToAction()) {
                CustomAction action = multiswitch.getStatus();
                if (action != null) {
                    button.setText(action.getName());

                    ImageView customIcon = (ImageView)findViewById(IdRes.icon);
                    if (customIcon != null) {
                        // The action's own drawable takes priority over its thumbnail, and neither
                        // one replaces an icon the user has customised.
                        if (action.hasIcon() && !hasCustomIcon()) {
                            customIcon.setImageDrawable(action.getIconDrawable(getContext()));
                        } else if (!hasCustomIcon() && action.getThumbnailUri(getContext()) != null) {
                            Picasso.with(getContext()).load(action.getThumbnailUri(getContext())).into(customIcon);
                        }
                    }
                } else {
                    // A linked status with no current action is shown as N/A.
                    button.setText("N/A");
                }
            } else {
                button.setText(StringRes.menu_chooseaction);
            }
            updateUIElements();
        }
    }

    ////////////////////
    // ICustomizableIcon
    ////////////////////


    @Override
    public void changeIcons(Uri pResult, int phase) {
        // Returns early when iconUnChanged reports this URI and phase, so the same image is not
        // loaded again.
        if (iconUnChanged(pResult, phase)) {
            return;
        }

        ImageView icon = (ImageView)findViewById(IdRes.icon);
        if (icon != null && phase == 0) {
            // Only phase 0 is loaded, without Picasso's fade-in.
            mIHm.getDashIconsPicassoDownloader().load(pResult).noFade().into(icon);
        }
    }

    @Override
    public void changeIcons(int pResultId) {
        if (iconUnChanged(pResultId)) {
            return;
        }

        ImageView icon = (ImageView)findViewById(IdRes.icon);
        if (icon != null) {
            // The table index is mapped to a dash drawable id before Picasso loads it.
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(pResultId, 0)).noFade().into(icon);
        }
    }

    @Override
    public void changeIconDefault() {
        // The order of priority is a custom default image, then a custom default URL, then the
        // icon table entry for the device type.
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {

            // Falls back to the generic switch icon for plain multi-switches or when no device is
            // bound.
            DefaultIconsTable.DefaultIcon iconId = mIHm.mCurIcons.DEV_SWITCH;
            if (mDevice != null) {
                if (this.mDevice instanceof DevPilotWire) {
                    iconId = mIHm.mCurIcons.DEV_HEATER;
                } else if (this.mDevice instanceof DevSiren) {
                    iconId = mIHm.mCurIcons.DEV_SIREN;
                } else if (mDevice instanceof DevPlaylist) {
                    iconId = mIHm.mCurIcons.DEV_PLAYLIST;
                }
            }

            DevMultiSwitch switchDevice = (DevMultiSwitch)mDevice;
            // Keeps the icon that updateWidget took from the status action, so a default does not
            // overwrite it.
            if (!isDemoMode && switchDevice != null && switchDevice.getStatus() != null && switchDevice.getStatus().hasIcon()) {
                // Don't change anything.
            } else {
                changeIcons(iconId.dash);
            }
        }
    }

    @Override
    public boolean validateDevice(IHDevice pDevice) {
        // instanceof is false for null, so an unbound tile never validates.
        return (pDevice instanceof DevMultiSwitch ||
                pDevice instanceof DevPilotWire ||
                pDevice instanceof DevSiren);
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }
}
