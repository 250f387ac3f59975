/*
 * Shows a playlist device as a dashboard tile whose button text gives the number of playlist
 * entries, and opens PlaylistActivity for the device when tapped. setupWidget prepares the icon
 * and button label before the parent setup, then attaches the tap handler. That handler records
 * the action and passes through the confirmation step before launching. In demo mode, attaching to
 * a window disables the button and updateWidget leaves its text alone.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevPlaylist;
import com.galnono.common.devices.IHDevice;

public class WidgetPlaylistDash extends IHDashDeviceWidget implements ICustomizableIcon {

    private static final String TAG = "IH_WidgetPlaylistDash";
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_playlist_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_playlist_dash_desc;

    /**
     * True between onAttachedToWindow and onDetachedFromWindow, so the demo-mode button setup runs
     * once per attachment.
     */
    private boolean mAttached = false;

    public WidgetPlaylistDash(Context context) {
        this(context, null);
    }

    public WidgetPlaylistDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setupWidget() {
        ImageView iconImage = (ImageView) this.findViewById(AppResources.IdRes.icon);
        if (!isDemoMode() && iconImage != null && mDevice != null) {
            // Runs before super.setupWidget, so anything the parent does to these views comes
            // after these defaults.
            iconImage.setImageResource(AppResources.DrawableRes.wid2_playlist);

            if (mDevice instanceof DevPlaylist) {
                DevMultiSwitch dms = (DevMultiSwitch) this.mDevice;
                // When the status is not linked to the action, the button gets the choose-action
                // label. A later updateWidget outside demo mode overwrites it with the entry
                // count.
                if (!dms.isStatusLinkedToAction()) {
                    TextView btn = (TextView) this.findViewById(AppResources.IdRes.msw_button);
                    btn.setText(AppResources.StringRes.menu_chooseaction);
                }
            }
        }
        super.setupWidget();

        if (!isDemoMode() && this.mDevice != null) {
            this.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // The tap is recorded before opening, whether or not the launch is later
                    // confirmed.
                    trackWidgetAction();
                    showButtonPopup();
                }
            });
        }
    }

    public void showButtonPopup() {
        // Nothing happens for a device that is not a DevPlaylist.
        if (validateDevice(mDevice)) {
            askConfirmationIfNeeded(new IDashAction() {
                @Override
                public void performAction() {
                    // The activity receives the device's unique id as the devid extra and is
                    // started from the current IHDevActivity.
                    Intent i = new Intent(mIHm.getContext(), PlaylistActivity.class);
                    i.putExtra("devid", mDevice.getUniqueId());
                    mIHm.getCurrentIHDevActivity().startActivity(i);
                }

                @Override
                public void cancelAction() {
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!mAttached) {
            mAttached = true;
            // In demo mode the button is made unclickable and disabled, so the tile cannot trigger
            // playlist actions.
            if (isDemoMode()) {
                TextView btn = (TextView) this.findViewById(AppResources.IdRes.msw_button);
                btn.setClickable(false);
                btn.setEnabled(false);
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

    @Override
    public void updateWidget() {
        if (!isDemoMode) {
            if (this.mDevice != null) {
                DevPlaylist dk = (DevPlaylist) this.mDevice;

                TextView btn = (TextView) this.findViewById(AppResources.IdRes.msw_button);
                try {
                    // The entry count is the number of keys in the available-values map. Zero
                    // selects the empty-playlist text; otherwise the count fills the button
                    // format, so 3 entries pass 3 as its argument. Any exception, such as from a
                    // null map, is logged and the previous text is kept.
                    int size = dk.getAvailableValues().keySet().size();
                    if (size == 0) {
                        btn.setText(getContext().getString(AppResources.StringRes.playlist_empty));
                    } else {
                        btn.setText(getContext().getString(AppResources.StringRes.playlist_button, size));
                    }
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Problem getting button text", e);
                }
            }
        }
        updateUIElements();
    }

    @Override
    public void changeIconDefault() {
        if (this.customDefaultIconImage() != null) {
            changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        } else if (this.customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            DevPlaylist dk = (DevPlaylist) this.mDevice;
            // The set's playlist icon is applied only in demo mode, with no device, or when the
            // status has no icon of its own; otherwise this branch changes nothing.
            if (isDemoMode || dk == null || dk.getStatus() == null || !dk.getStatus().hasIcon()) {
                this.changeIcons(this.mIHm.mCurIcons.DEV_PLAYLIST.dash);
            }
        }
    }

    @Override
    public boolean validateDevice(IHDevice dev) {
        // Acts as the gate for showButtonPopup: only DevPlaylist devices can open the playlist.
        return (dev instanceof DevPlaylist);
    }

    @Override
    public void changeIcons(Uri image, int state) {
        if (!this.iconUnChanged(image, state)) {
            ImageView iconImage = (ImageView) this.findViewById(AppResources.IdRes.icon);
            // Custom images are drawn only for state 0.
            if (iconImage != null && state == 0) {

                this.mIHm.getDashIconsPicassoDownloader().
                        load(image).
                                noFade().
                                into(iconImage);
            }
        }
    }

    @Override
    public void changeIcons(int stateIdx) {
        if (!this.iconUnChanged(stateIdx)) {
            ImageView iconImage = (ImageView) this.findViewById(AppResources.IdRes.icon);
            if (iconImage != null) {
                this.mIHm.getDashIconsPicassoDownloader().
                        load(IHMain.dashIcon(stateIdx, 0)).
                                noFade().into(iconImage);
            }
        }
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }
}
