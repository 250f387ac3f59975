/*
 * Drives a dashboard tile that, with one tap, launches every scene in a user-chosen group. On
 * attach it resolves the scene IDs stored as JSON in the "devs" parameter into the shared mDevices
 * list and observes each one. It applies the configured icon, name and action text, and makes the
 * whole tile clickable. A click goes through askConfirmationIfNeeded, records the action, and then
 * runs each scene in turn in a background task. configure() lets the user reselect the scenes and
 * writes the new ID list back into "devs".
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.ActionLauncher;
import com.galnono.common.common.DeviceSelectDialog;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.Task;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.IHDevice;

import java.util.ArrayList;
import java.util.List;

public class WidgetCompositeGlobalSceneDash extends IHDashCompositeWidget implements ICustomizableActionText, ICustomizableIcon, IWidgetConfigurable {
    private static final String TAG = "IH_WidgetCompositeGlobalSceneDash";

    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_compo_globalscene_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_compo_globalscene_dash_desc;

    public WidgetCompositeGlobalSceneDash(Context context, AttributeSet attrs) {
        super(context, attrs);
        mName = "Global Scene";
    }

    @Override
    public void updateWidget() {
        // Nothing to update for scenes
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        setupWidget();
        if (mParams != null) {
            if (mParams.get("devs") != null) {
                List<String> dl = null;
                ObjectMapper mapper = IHUtils.createJsonMapper();
                try {
                    // A malformed "devs" value is logged and ignored, leaving the group empty.
                    dl = mapper.readValue(mParams.get("devs"), new TypeReference<List<String>>(){});
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Could not read list of composite sw", e);
                }
                if (dl != null) {
                    IHMain mIHm = ((IHApplication)getContext().getApplicationContext()).getIHMain();
                    for (String s : dl) {
                        // Unmatched IDs are skipped. The list is not type-checked here;
                        // launchThemAll later acts only on DevScene entries.
                        IHDevice d = mIHm.findDeviceFromUniqueID(s);
                        if (d != null) {
                            IHUtils.logDebug(TAG, "Adding device to composite : " + d.getName());
                            mDevices.add(d);
                            d.addObserver(this);
                        }
                    }
                }
            }

            if (mParams.get("name") != null) {
                mName = mParams.get("name");
            }
        }

        if (hasFocus) {
            onWidFocusGet();
        }

        // An empty group outside demo mode marks the tile unavailable and skips icon setup. In
        // demo mode, or with at least one scene, the configured icon is applied.
        if (!isDemoMode && mDevices.size() == 0) {
            IHUtils.logWarning(TAG, "No associated scene");
            unavailableWidget(AppResources.StringRes.msg_dash_compscene_devices);
        } else {
            DashWidgetDef def = getDashWidgetDef();
            if (def != null) {
                // A non-negative built-in icon resource takes precedence; a custom icon file is
                // used only when no such resource is set and the file name is non-empty.
                if (def.iconRsc != null && def.iconRsc >= 0) {
                    changeIcons(getDashWidgetDef().iconRsc);
                } else if (def.iconFile != null && !def.iconFile.equals("")) {
                    Uri iconUri = IHUtils.getDashIconUri(getContext(), getDashWidgetDef().id, 0);
                    changeIcons(iconUri, 0);
                }
            }
        }

        TextView devName = (TextView) findViewById(AppResources.IdRes.device_name);
        if (devName != null) {
            if (isDemoMode || mName == null) {
                devName.setText("Global Scene");
            } else {
                devName.setText(mName);
            }
        }

        // If showname param is false, hide name
        if (mParams != null) {
            if (mParams.get("showname") != null && mParams.get("showname").equals("false")) {
                View v = findViewById(AppResources.IdRes.device_name);
                if (v != null) {
                    v.setVisibility(GONE);
                }
            }
        }

        TextView btnTV = (TextView) findViewById(AppResources.IdRes.button);

        // In demo mode, or without the button view, the tile gets no click handler.
        if (isDemoMode || btnTV == null || mDevices == null) {
            // No action
        } else {
            // The listener is on the whole widget, not just the button, so a tap anywhere on the
            // tile triggers the launch.
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final IDashAction launchThemAll = new IDashAction() {
                        @Override
                        public void performAction() {
                            // Log action
                            trackWidgetAction();
                            launchThemAll();
                        }

                        @Override
                        public void cancelAction() {
                            // do nothing
                        }
                    };
                    askConfirmationIfNeeded(getDeviceConfirmText(mName), launchThemAll);
                }
            });
        }

        updateWidget();
    }

    /**
     * Hands the loop to ActionLauncher as a Task that launches each DevScene in list order with a
     * 100 ms pause between them. The task always reports success.
     */
    private void launchThemAll() {
        ActionLauncher.launchAction(new Task() {
            @Override
            public boolean runTask() {
                for (IHDevice device : mDevices) {
                    if (device != null && device instanceof DevScene) {
                        ((DevScene) device).launchSceneFromUI();
                        try {
                            // An interruption during the pause is swallowed and the loop continues
                            // with the next scene.
                            Thread.sleep(100);
                        } catch (Exception e) {
                            // pass
                        }
                    }
                }
                return true;
            }
        });
        // Shown right after handing off the task, so it may appear before any scene has run. It
        // counts every entry in the group.
        Toast.makeText(getContext(), getContext().getString(AppResources.StringRes.toast_sceneall, mDevices.size()), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void changeIcons(Uri iconURI, int state) {
        // Returns early when the icon is already the requested one, avoiding a reload.
        if (iconUnChanged(iconURI, state)) {
            return;
        }

        ImageView icon = (ImageView) findViewById(AppResources.IdRes.icon);
        if (icon != null) {
            // Only state 0 has a custom image; other states leave the view untouched, since a
            // scene has no on/off look.
            if (state == 0 && iconURI != null) {
                mIHm.getDashIconsPicassoDownloader().load(iconURI).noFade().into(icon);
            }
        }
    }

    @Override
    public void changeIcons(int iconId) {
        if (iconUnChanged(iconId)) {
            return;
        }

        ImageView icon = (ImageView) findViewById(AppResources.IdRes.icon);
        if (icon != null) {
            // Built-in icons are loaded through the same image downloader, always in state 0.
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(iconId, 0)).noFade().into(icon);
        }
    }

    @Override
    public void configure (){
        // Create Select dialog
        ArrayList<String> selected = new ArrayList<>();
        for (IHDevice device : mDevices) {
            selected.add(device.getUniqueId());
        }
        DeviceSelectDialog d = new DeviceSelectDialog(activity, DevScene.class, selected);
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DeviceSelectDialog dsd = (DeviceSelectDialog) dialog;
                if (dsd != null && dsd.isValidated() && dsd.getSelectedIds() != null) {
                    IHMain mIHm = ((IHApplication)getContext().getApplicationContext()).getIHMain();

                    // Reset device list
                    for (IHDevice d : mDevices) {
                        // Each previous scene has its connector focus count decreased and stops
                        // being observed before the list is cleared.
                        d.getConnector().decreaseFocusCount();
                        d.deleteObserver(WidgetCompositeGlobalSceneDash.this);
                    }
                    mDevices.clear();
                    for (String id : dsd.getSelectedIds()) {
                        IHDevice d = mIHm.findDeviceFromUniqueID(id);
                        if (d != null) {
                            mDevices.add(d);
                        }
                    }
                    // Store updated list
                    ObjectMapper mapper = IHUtils.createJsonMapper();
                    try {
                        // Stores every selected ID, including ones that did not resolve to a
                        // device.
                        String out = mapper.writeValueAsString(dsd.getSelectedIds());
                        setDashWidgetParam("devs", out);
                    } catch (Exception ex) {
                        IHUtils.logWarningWithThrowable(TAG, "Could not write composite list", ex);
                    }
                    saveAndReloadDashDefs();
                }
            }

        });
        d.show();
    }

    @Override
    public void changeIconDefault() {
        // The default is the theme's dashboard scene icon, applied through the resource-id path.
        changeIcons(mIHm.mCurIcons.DEV_SCENE.dash);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mDevices != null) {
            if (mDevices.size() > 0) {
                for (IHDevice device : mDevices) {
                    device.deleteObserver(this);
                    IHUtils.logDebug(TAG, "Removing observer");
                }
            }
        }
    }

    @Override
    public void changeActionText(String newText) {
        TextView tv = (TextView) findViewById(AppResources.IdRes.button);
        if (tv != null) {
            // A null text keeps the current label.
            if (newText != null) {
                tv.setText(newText);
            }
        }
    }

    @Override
    public void changeActionTextDefault() {
        changeActionText(activity.getString(AppResources.StringRes.button_launchscene));
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }
}
