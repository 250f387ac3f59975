/*
 * Dashboard action widget for a virtual device. Outside demo mode, and only when the button view
 * is present, tapping the widget asks for confirmation if needed and then opens a
 * VirtualDeviceDialog for the device. In demo mode the button is disabled when the widget is
 * attached to a window. mAttached is set on attach and cleared on detach, so that work runs only
 * on the first attach after each detach. The icon methods use a custom image, then a custom URL,
 * then the default virtual icon index.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevVirtual;
import com.galnono.common.devices.IHDevice;

public class WidgetVirtualDash extends IHDashDeviceWidget implements ICustomizableIcon {
    /**
     * Log tag used when showing the popup fails.
     */
    private static final String TAG = "IH_" + WidgetVirtualDash.class.getSimpleName();
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_virtual_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_virtual_dash;
    /**
     * True between onAttachedToWindow and onDetachedFromWindow.
     */
    private boolean mAttached = false;

    public WidgetVirtualDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetVirtualDash(Context context) {
        this(context, null);
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        // updateWidget only refreshes the shared UI elements, since this widget shows no device
        // values of its own.
        updateWidget();

        TextView mButton = (TextView) findViewById(AppResources.IdRes.Virtualbutton);
        if (!isDemoMode() && (mButton != null)) {
            // The listener goes on the whole widget, not on the button; the button's presence only
            // decides whether a listener is set at all.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDevice != null) {
                        // The confirmation text is the device name followed by " - Popup", for
                        // example "Gate - Popup" for a device named "Gate".
                        askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName() + " - Popup"), new IDashAction() {
                            @Override
                            public void performAction() {
                                // The device is checked again because this code runs from the
                                // confirmation callback and not inline with the click.
                                if (mDevice != null) {
                                    // The action is tracked before the dialog opens, so it is
                                    // counted even if show fails.
                                    WidgetVirtualDash.this.trackWidgetAction();

                                    VirtualDeviceDialog dial = new VirtualDeviceDialog(
                                            mDevice.getConnector().getIHMain().getCurrentIHDevActivity(), (DevVirtual) mDevice);
                                    try {
                                        dial.show();
                                    } catch (Exception e) {
                                        // A failure to show is logged as a warning with its
                                        // throwable, and the click otherwise does nothing.
                                        IHUtils.logWarningWithThrowable(TAG, "Error showing popup", e);
                                    }
                                }
                            }

                            @Override
                            public void cancelAction() {
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The guard makes repeated attach calls without a detach skip the demo disabling.
        if (!this.mAttached) {
            this.mAttached = true;
            if (this.isDemoMode()) {
                TextView mButton = (TextView) findViewById(AppResources.IdRes.Virtualbutton);
                // Unlike setupWidget, this lookup is not null-checked, so the demo layout must
                // contain the button.
                mButton.setClickable(false);
                mButton.setEnabled(false);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.mAttached) {
            this.mAttached = false;
        }
    }

    @Override
    public void updateWidget() {
        updateUIElements();
    }

    @Override
    public void changeIcons(Uri uri, int state) {
        if (iconUnChanged(uri, state)) return;
        ImageView icon = (ImageView) findViewById(AppResources.IdRes.icon);
        if (icon != null) {
            if ((state == 0)) {
                mIHm.getDashIconsPicassoDownloader().load(uri).noFade().into(icon);
            }
        }
    }

    @Override
    public void changeIcons(int state) {
        if (iconUnChanged(state)) return;
        ImageView icon = (ImageView) findViewById(AppResources.IdRes.icon);
        if (icon != null) {
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(state, 0)).noFade().into(icon);
        }
    }

    @Override
    public void changeIconDefault() {
        if (customDefaultIconImage() != null) {
            this.changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            this.changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_VIRTUAL.dash);
        }
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        return device instanceof DevVirtual;
    }
}
