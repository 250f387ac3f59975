/*
 * Dashboard tile that launches a scene when tapped. Outside demo mode, and only when a button view
 * exists, setupWidget installs a click listener on the whole widget. When the app-wide
 * confirm-scene setting is on, the listener shows its own yes/no dialog; otherwise it defers to
 * askConfirmationIfNeeded. Both routes queue ds.launchSceneFromUI as a Task through ActionLauncher
 * and show a toast. Attach handling disables the button in demo mode. Icons load through the
 * dashboard Picasso downloader and are skipped when unchanged, and the action text can be
 * customised with a launch label as default.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.AppResources.DrawableRes;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.IHUtils;
import com.galnono.common.common.ActionLauncher;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.Task;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.IHDevice;

/**
 * Simple widget display button to run scene.
 */
public class WidgetSceneDash extends IHDashDeviceWidget implements ICustomizableActionText, ICustomizableIcon {
    public static int WIDGET_LAYOUTRESOURCE = LayoutRes.widget_scene_dash;
    public static int WIDGET_DESCRIPTION = StringRes.widget_scene_dash_desc;

    /**
     * This class's own attach flag: set on the first attach and cleared on detach.
     */
    private boolean mAttached = false;

    public WidgetSceneDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetSceneDash(Context context) {
        this(context, null);
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
        final TextView button = (TextView) findViewById(IdRes.button);
        // The listener is set on the widget itself, not on the button; the button is only checked
        // for presence.
        if (!isDemoMode() && (button != null)) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackWidgetAction();

                    final DevScene ds = (DevScene) mDevice;
                    // With no device, a click only records the tracking call.
                    if (ds != null) {
                        final IHMain main = ((IHApplication) getContext().getApplicationContext()).getIHMain();
                        // When the global setting is on, a dialog always appears; otherwise
                        // askConfirmationIfNeeded decides whether to ask.
                        if (main.mConfirmScene) {
                            final Context context = getContext();
                            // The dialog is built on the activity that IHMain reports as current.
                            AlertDialog.Builder ad = new AlertDialog.Builder(main.getCurrentIHDevActivity());
                            // Not cancelable, so only the yes or no button closes it.
                            ad.setMessage(context.getString(StringRes.msg_confirmscene_message, ds.getName()))
                                    .setCancelable(false)
                                    .setIcon(DrawableRes.ic_help_outline_black_48dp)
                                    .setTitle(context.getString(StringRes.msg_confirmscene_title))
                                    .setPositiveButton(context.getString(android.R.string.yes),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    dialog.cancel();

                                                    // The launch is queued as a Task, and the toast
                                                    // shows at once, not after the scene's result.
                                                    ActionLauncher.launchAction(new Task() {
                                                        @Override
                                                        public boolean runTask() {
                                                            return ds.launchSceneFromUI();
                                                        }
                                                    });
                                                    Toast.makeText(getContext(), getContext().getString(StringRes.toast_scene, mDevice.getName()), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                    ).setNegativeButton(context.getString(android.R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog dialog = ad.create();
                            dialog.show();
                        }
                        else {
                            // The confirmation text is built from the device name.
                            askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()),
                                    new IDashAction() {
                                        @Override
                                        public void performAction() {
                                            ActionLauncher.launchAction(new Task() {
                                                @Override
                                                public boolean runTask() {
                                                    return ds.launchSceneFromUI();
                                                }
                                            });
                                            Toast.makeText(getContext(), getContext().getString(StringRes.toast_scene, mDevice.getName()), Toast.LENGTH_SHORT).show();
                                        }

                                        // Declining does nothing.
                                        @Override
                                        public void cancelAction() {
                                        }
                                    });
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The guard makes the demo-mode disabling run once per attach.
        if (!mAttached) {
            mAttached = true;
            // In demo mode the button is neither clickable nor enabled, matching setupWidget,
            // which installs no listener then.
            if (isDemoMode()) {
                TextView button = (TextView) findViewById(IdRes.button);
                button.setClickable(false);
                button.setEnabled(false);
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
        updateUIElements();
    }

    @Override
    public void changeIcons(Uri icon, int position) {
        // Skips reloading when the same icon is already set for this position.
        if (iconUnChanged(icon, position)) {
            return;
        }

        ImageView iw = (ImageView) findViewById(IdRes.icon);
        // Only position 0 is drawn, and only if the icon view exists.
        if ((iw != null) && (position == 0)) {
            // noFade turns off Picasso's fade-in.
            mIHm.getDashIconsPicassoDownloader()
                    .load(icon)
                    .noFade()
                    .into(iw);
        }
    }

    @Override
    public void changeIcons(int defaultStatusIcon) {
        if (iconUnChanged(defaultStatusIcon)) {
            return;
        }

        ImageView iw = (ImageView) findViewById(IdRes.icon);
        if (iw != null) {
            // The icon index is turned into a dashboard drawable resource before loading.
            mIHm.getDashIconsPicassoDownloader()
                    .load(IHMain.dashIcon(defaultStatusIcon, 0))
                    .noFade()
                    .into(iw);
        }
    }

    @Override
    public void changeIconDefault() {
        // 3 choices: predefined icon (file path), url or default icon (id).
        if (customDefaultIconImage() != null) {
            // Precedence is a custom image, then a custom URL, then the theme's scene icon.
            changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_SCENE.dash);
        }
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        return device instanceof DevScene;
    }

    @Override
    public void changeActionText(String text) {
        TextView button = (TextView) findViewById(IdRes.button);
        // A null text leaves the current label unchanged.
        if ((button != null) && (text != null)) {
            button.setText(text);
        }
    }

    @Override
    public void changeActionTextDefault() {
        // The default label is read from the widget's activity.
        changeActionText(activity.getString(StringRes.button_launchscene));
    }
}
