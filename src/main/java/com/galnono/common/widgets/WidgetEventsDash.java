/*
 * Shows a dashboard tile for an events device. Outside demo mode, with a device set, setupWidget
 * puts the events icon and label on the tile and makes a click open EventsActivity for that
 * device, after askConfirmationIfNeeded. In demo mode no click listener is added, and on the first
 * attach the button is disabled. changeIconDefault picks the default icon in this order: a custom
 * image, then a custom URL, then the built-in events icon. The chosen icon is loaded through the
 * dashboard Picasso downloader.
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
import com.galnono.common.conf.DashIconChooserDialog;
import com.galnono.common.devices.DevEvents;
import com.galnono.common.devices.IHDevice;

public class WidgetEventsDash extends IHDashDeviceWidget implements ICustomizableIcon {
    private final static String TAG = "IH_WidgetPlaylistDash";
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_events_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_events_dash_desc;

    /**
     * True between an attach and the next detach, so the demo-mode button disabling in
     * onAttachedToWindow runs once per attach cycle rather than on every call.
     */
    private boolean mAttached = false;


    public WidgetEventsDash(Context context) {
        this(context, null);
    }
    public WidgetEventsDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setupWidget() {
        ImageView icon = (ImageView) findViewById(AppResources.IdRes.icon);
        if (!isDemoMode()) {
            // The icon and label are only replaced when both the icon view and a device exist; the
            // label lookup inside assumes msw_button is present whenever the icon is.
            if (icon != null && mDevice != null) {
                icon.setImageResource(AppResources.DrawableRes.wid2_events);
                ((TextView) findViewById(AppResources.IdRes.msw_button)).setText(AppResources.StringRes.menu_events);
            }
        }
        super.setupWidget();

        // Set action on click
        if (!isDemoMode()) {
            // Without a device no listener is set, so tapping a tile with no device does nothing.
            if (mDevice != null) {
                // Register listener.
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showButtonPopup();
                    }
                });
            }
        }
    }

    public void showButtonPopup() {
        // Because instanceof is false for null, this also stops here when mDevice is null or is
        // not a DevEvents.
        if (!validateDevice(mDevice))
            return;
        // askConfirmationIfNeeded decides whether to prompt first; only performAction opens the
        // activity, and cancelling leaves everything unchanged.
        askConfirmationIfNeeded(new IDashAction() {
            @Override
            public void performAction() {
                Intent i = new Intent(mIHm.getContext(), EventsActivity.class);
                // EventsActivity receives the device through the "devid" extra, holding the
                // device's unique id.
                i.putExtra("devid", mDevice.getUniqueId());
                mIHm.getCurrentIHDevActivity().startActivity(i);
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
            mAttached =true;

            if (isDemoMode()) {
                TextView btn = (TextView) findViewById(AppResources.IdRes.msw_button);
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
    public boolean validateDevice(IHDevice device) {
        // Accepts only DevEvents instances; null gives false.
        return device instanceof DevEvents;
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    @Override
    public void updateWidget() {

        updateUIElements();

    }

    @Override
    public void changeIcons(Uri bm, int iconState) {
        // When iconUnChanged returns true, the current image is kept and nothing is loaded.
        if (iconUnChanged(bm, iconState)) return;

        ImageView icon = (ImageView) findViewById(AppResources.IdRes.icon);
        if (icon != null) {
            // Only icon state 0 is drawn; this tile ignores URIs for any other state.
            if (iconState == 0) {
                mIHm.getDashIconsPicassoDownloader()
                        .load(bm)
                        .noFade()
                        .into(icon);
            }
        }
    }

    @Override
    public void changeIcons(int state) {
        if (iconUnChanged(state)) return;

        ImageView icon = (ImageView) findViewById(AppResources.IdRes.icon);
        if (icon != null) {

            mIHm.getDashIconsPicassoDownloader()
                    .load(IHMain.dashIcon(state, 0))
                    .noFade()
                    .into(icon);
        }
    }

    @Override
    public void changeIconDefault() {
        // A custom image wins over a custom URL, and both are applied as state 0.
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            DevEvents dev = (DevEvents) mDevice;
            // Outside demo mode, a device whose status already carries an icon keeps it, and the
            // built-in default is not applied over it.
            if (!isDemoMode && dev != null && dev.getStatus() != null && dev.getStatus().hasIcon())
                return;

            // The built-in events drawable is turned into an icon key, which changeIcons(int) then
            // resolves through IHMain.dashIcon.
            changeIcons(DashIconChooserDialog.findIconKey(AppResources.DrawableRes.wid2_events));
        }
    }


}
