/*
 * Drives a dashboard widget that ties a set of input security sensors to a set of output switches.
 * On attach it reads JSON lists of device unique IDs from the "sens" and "devs" widget parameters,
 * resolves them through IHMain and registers itself as an observer on each device it finds.
 * updateWidget then shows one of two flipper children, depending on whether any sensor is tripped.
 * The on and off buttons send one status to every switch, after an optional confirmation.
 * configure() replaces both lists through two chained device selection dialogs and writes the
 * result back to the same parameters.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.common.DeviceSelectDialog;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.IHViewFlipper;
import com.galnono.common.conf.DashIconChooserDialog;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Inputs are kept in the inherited mSensors list and outputs in mDevices; the layout holds an icon
 * flipper, a name label and two buttons.
 */
public class WidgetCompositeInOutSwitchDash extends IHDashCompositeWidget
        implements ICustomizableIcon, IWidgetConfigurable {

    private static final String TAG = "IH_WidgetCompositeInOutSwitchDash";

    /**
     * Resource ids of this widget's layout and description string, held in static fields so they
     * can be read without an instance.
     */
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_compo_in_out_switch_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_compo_in_out_switch_dash_desc;

    public WidgetCompositeInOutSwitchDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateWidget() {
        // Stays 0 when there are no sensors; it becomes 1 only when some sensor reports tripped.
        int icon = 0;

        if(mSensors != null && mSensors.size() > 0) {
            int numDev = 0;
            for(IHDevice dev: mSensors) {
                if(dev != null && dev instanceof ASecuritySensor) {
                    // isTripped returns a Boolean that may be null, and null counts as not
                    // tripped, so an unknown state never raises the count.
                    Boolean tripped = ((ASecuritySensor) dev).isTripped();
                    if(tripped != null && tripped) {
                        numDev += 1;
                    }
                }
            }

            // One tripped sensor is enough: for example, three sensors with one tripped give
            // numDev 1 and icon 1, while none tripped gives icon 0.
            icon = (numDev > 0) ? 1 : 0;
        }

        // Inversion swaps the two children, so in the same example one tripped sensor shows child
        // 0.
        if(invertIcons) {
            icon = 1 - icon;
        }

        IHViewFlipper holderIconSwitcher = (IHViewFlipper) findViewById(AppResources.IdRes.iconswitcher);
        // The child is set only when it differs, so updates that keep the same state do not set it
        // again.
        if((holderIconSwitcher != null) && (holderIconSwitcher.getDisplayedChild() != icon))
        {
            holderIconSwitcher.setDisplayedChild(icon);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        setupWidget();

        // Without params neither list is filled, so outside demo mode the widget is marked
        // unavailable below.
        if(mParams != null) {
            IHMain  ihm = ((IHApplication) getContext().getApplicationContext()).getIHMain();

            // Retrieve list of composite switches
            if(mParams.get("devs") != null) {
                // A parse error is logged and leaves paramVal null, so a malformed list adds no
                // switches instead of aborting the attach.
                ObjectMapper mapper = IHUtils.createJsonMapper();
                List<String> paramVal;
                try {
                    paramVal = mapper.readValue(mParams.get("devs"), new TypeReference<List<String>>() {});
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Could not read list of composite sw", e);
                    paramVal = null;
                }

                if(paramVal != null) {
                    for(String devID: paramVal) {
                        // IDs that no longer resolve to a device are skipped; each device that is
                        // found gets this widget as an observer.
                        IHDevice dev = ihm.findDeviceFromUniqueID(devID);
                        if(dev != null) {
                            IHUtils.logDebug(TAG, "Adding device to composite : "+dev.getName());
                            mDevices.add(dev);
                            dev.addObserver(this);
                        }
                    }
                }
            }

            // Retrieve list of composite sensors
            if(mParams.get("sens") != null) {
                ObjectMapper mapper = IHUtils.createJsonMapper();
                List<String> paramVal;
                try {
                    // Parsed the same way as the switch list, with the same fallback of adding
                    // nothing on error.
                    paramVal = mapper.readValue(mParams.get("sens"), new TypeReference<List<String>>() {});
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Could not read list of composite sw", e);
                    paramVal = null;
                }

                if(paramVal != null) {
                    for(String devID: paramVal) {
                        IHDevice dev = ihm.findDeviceFromUniqueID(devID);
                        if(dev != null) {
                            IHUtils.logDebug(TAG, "Adding device to composite : " + dev.getName());
                            mSensors.add(dev);
                            dev.addObserver(this);
                        }
                    }
                }
            }

            // mName is replaced only when a name parameter is present.
            if(mParams.get("name") != null) {
                mName = mParams.get("name");
            }
        }

        if(hasFocus) {
            onWidFocusGet();
        }

        // Outside demo mode at least one switch and one sensor are required; if either list is
        // empty the widget is marked unavailable and icon setup is skipped. Demo mode bypasses
        // this check even with empty lists.
        if(!isDemoMode && (mDevices.size() == 0 || mSensors.size() == 0)) {
            IHUtils.logWarning(TAG, "No associated switch and/or sensor");
            unavailableWidget(AppResources.StringRes.msg_dash_in_out_switch_devices);
        }
        else {
            DashWidgetDef widgetDef = getDashWidgetDef();
            if(widgetDef != null) {
                // Icon initialization
                if(widgetDef.iconRsc != null && widgetDef.iconRsc >= 0) {
                    changeIcons(getDashWidgetDef().iconRsc);
                }
                else if(widgetDef.iconFile != null && !widgetDef.iconFile.equals("")) {
                    setAllCustomIcons();
                }
            }
        }

        TextView nameView = (TextView) findViewById(AppResources.IdRes.device_name);
        if(nameView != null) {
            // Demo mode shows the default name even when a name parameter exists.
            if(isDemoMode || mName == null) {
                nameView.setText(getContext().getString(AppResources.StringRes.widget_compo_in_out_switch_dash_default_name));
            } else {
                nameView.setText(mName);
            }
        }

        // Hide name label on demand
        if(mParams != null && mParams.get("showname") != null) {
            // Only the exact string "false" hides the label; any other value leaves it visible.
            if(mParams.get("showname").equals("false")) {
                View nameView2 = findViewById(AppResources.IdRes.device_name);
                if (nameView2 != null) {
                    nameView2.setVisibility(View.GONE);
                }
            }
        }

        Button swOnButton = (Button)findViewById(AppResources.IdRes.sw_on);
        Button swOffButton = (Button)findViewById(AppResources.IdRes.sw_off);

        // In demo mode no listeners are attached, so taps and long presses on the buttons trigger
        // no switching.
        if(!isDemoMode && swOnButton != null && swOffButton != null && mDevices != null) {
            swOnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Make sure to confirm if needed
                    askConfirmationIfNeeded(getDeviceConfirmText(mName), new IDashAction() {
                        @Override
                        public void performAction() {
                            trackWidgetAction();
                            switchThemAll(true);
                        }

                        @Override
                        public void cancelAction() {
                        }
                    });
                }
            });

            // Same flow as the on button, but it sends false.
            swOffButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Make sure to confirm if needed
                    askConfirmationIfNeeded(getDeviceConfirmText(mName), new IDashAction() {
                        @Override
                        public void performAction() {
                            trackWidgetAction();
                            switchThemAll(false);
                        }

                        @Override
                        public void cancelAction() {
                        }
                    });
                }
            });

            swOnButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ((DashboardActivity) activity).draggedWidget = WidgetCompositeInOutSwitchDash.this;
                    showPopupMenu();
                    return true;
                }
            });
            // Same long-press handling as the on button.
            swOffButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ((DashboardActivity) activity).draggedWidget = WidgetCompositeInOutSwitchDash.this;
                    showPopupMenu();
                    return true;
                }
            });
        }

        // A final refresh shows the current sensor state right after attach, without waiting for a
        // device change.
        updateWidget();
    }

    /**
     * Sends newStatus to each DevSwitch in mDevices in list order and skips entries of other
     * types. The calling thread sleeps 100 ms after each switch, so four switches take about 400
     * ms before the toast appears.
     */
    private void switchThemAll(boolean newStatus) {
        for(IHDevice dev: mDevices) {
            if(dev != null && dev instanceof DevSwitch) {
                ((DevSwitch)dev).setStatusFromUI(newStatus);

                // Short pause between two switch commands
                IHUtils.sleepMillis(100);
            }
        }

        // The count shown is mDevices.size(), which covers every entry in the list, not only the
        // switched ones.
        Toast.makeText(getContext(),
                getContext().getString(AppResources.StringRes.toast_switchall,
                        mDevices.size(),
                        newStatus ? "ON" : "OFF"),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void changeIcons(Uri uri, int size) {
        // Do not update icon if already set as defined
        if(iconUnChanged(uri, size)) { return; }

        ImageView wamp = null;

        // size selects the target image: 1 loads into the open image, 0 into the closed one, and
        // any other value loads nothing.
        if(size == 1) {
            wamp = (ImageView) findViewById(AppResources.IdRes.wid2_door_open);
        } else if(size == 0) {
            wamp = (ImageView) findViewById(AppResources.IdRes.wid2_door_closed);
        }

        if(wamp != null && uri != null) {
            // Loaded through the shared dashboard icon downloader with no fade, so the image
            // appears without a transition.
            mIHm.getDashIconsPicassoDownloader().load(uri).noFade().into(wamp);
        }
    }

    @Override
    public void changeIcons(int iconResource) {
        // Loads both variants of one icon resource, variant 1 into the open image and variant 0
        // into the closed one, the same index mapping as changeIcons(Uri, int).
        if(iconUnChanged(iconResource)) { return; }

        ImageView wamp = (ImageView) findViewById(AppResources.IdRes.wid2_door_open);
        ImageView wamp2 = (ImageView) findViewById(AppResources.IdRes.wid2_door_closed);

        // Nothing is loaded unless both images are present, so the pair is never half updated.
        if(wamp != null && wamp2 != null) {
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(iconResource, 1)).noFade().into(wamp);
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(iconResource, 0)).noFade().into(wamp2);
        }
    }

    @Override
    public void configure() {
        // The current IDs of both lists are collected and passed to the two dialogs.
        ArrayList<String> sensorIds = new ArrayList<>();
        for(IHDevice dev: mSensors) {
            sensorIds.add(dev.getUniqueId());
        }

        ArrayList<String> switchIds = new ArrayList<>();
        for(IHDevice dev: mDevices) {
            switchIds.add(dev.getUniqueId());
        }

        // The sensor dialog is built first but shown only from the switch dialog's dismiss
        // handler, so the user picks outputs and then inputs. Cancelling the switch dialog never
        // opens the sensor one.
        final DeviceSelectDialog dlg2 = new DeviceSelectDialog(activity, ASecuritySensor.class, sensorIds, "Select INPUT Sensors");
        dlg2.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DeviceSelectDialog dlg = (DeviceSelectDialog) dialog;
                if (dlg.isValidated() && dlg.getSelectedIds() != null) {
                    IHMain ihm = ((IHApplication) getContext().getApplicationContext()).getIHMain();
                    // Each old sensor gives back its connector focus count and loses this
                    // observer. The list is then rebuilt from the selected IDs, skipping any that
                    // no longer resolve.
                    for (IHDevice dev : mSensors) {
                        dev.getConnector().decreaseFocusCount();
                        dev.deleteObserver(WidgetCompositeInOutSwitchDash.this);
                    }
                    mSensors.clear();

                    for(String id: dlg.getSelectedIds()) {
                        IHDevice dev = ihm.findDeviceFromUniqueID(id);
                        if(dev != null) {
                            mSensors.add(dev);
                        }
                    }

                    ObjectMapper mapper = IHUtils.createJsonMapper();
                    try {
                        // The raw selected IDs, including any that did not resolve, are stored
                        // under "sens" as a JSON array, the format onAttachedToWindow parses.
                        setDashWidgetParam("sens", mapper.writeValueAsString(dlg.getSelectedIds()));
                    }
                    catch(Exception ex) {
                        IHUtils.logWarningWithThrowable(TAG, "Could not write composite list", ex);
                    }

                    saveAndReloadDashDefs();
                }
            }
        });

        DeviceSelectDialog dlg1 = new DeviceSelectDialog(activity, DevSwitch.class, switchIds, "Select OUTPUT switches");
        dlg1.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DeviceSelectDialog dlg = (DeviceSelectDialog) dialog;
                if (dlg.isValidated() && dlg.getSelectedIds() != null) {
                    IHMain ihm = ((IHApplication) getContext().getApplicationContext()).getIHMain();
                    // The same replacement as for sensors, applied to the switch list.
                    for (IHDevice dev : mDevices) {
                        dev.getConnector().decreaseFocusCount();
                        dev.deleteObserver(WidgetCompositeInOutSwitchDash.this);
                    }
                    mDevices.clear();

                    for(String id: dlg.getSelectedIds()) {
                        IHDevice dev = ihm.findDeviceFromUniqueID(id);
                        if(dev != null) {
                            mDevices.add(dev);
                        }
                    }

                    ObjectMapper mapper = IHUtils.createJsonMapper();
                    try {
                        // Stored under "devs" in the same JSON array format read on attach.
                        setDashWidgetParam("devs", mapper.writeValueAsString(dlg.getSelectedIds()));
                    }
                    catch(Exception ex) {
                        IHUtils.logWarningWithThrowable(TAG, "Could not write composite list", ex);
                    }

                    saveAndReloadDashDefs();

                    dlg2.show();
                }
            }
        });

        dlg1.show();
    }

    @Override
    public void changeIconDefault() {
        // Resets both images to the icon set keyed by the closed door drawable.
        changeIcons(DashIconChooserDialog.findIconKey(AppResources.DrawableRes.wid2_door_closed));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Removes this observer from each device in both lists, so a detached widget no longer
        // gets their updates.
        if(mDevices != null && mDevices.size() > 0) {
            for(IHDevice dev : mDevices) {
                dev.deleteObserver(this);
                IHUtils.logDebug(TAG, "Removing observer");
            }
        }
        if(mSensors != null && mSensors.size() > 0) {
            for(IHDevice dev : mSensors) {
                dev.deleteObserver(this);
                IHUtils.logDebug(TAG, "Removing observer");
            }
        }
    }

    @Override
    public boolean isActionWidget() {
        // Reported as an action widget because its buttons change device state.
        return true;
    }

    @Override
    public void enterEditMode(View.OnTouchListener overlayListener) {
        // Both buttons lose click and long-click handling before the base edit mode starts, so
        // taps during editing cannot switch devices.
        Button swOnButton = (Button)findViewById(AppResources.IdRes.sw_on);
        Button swOffButton = (Button)findViewById(AppResources.IdRes.sw_off);

        if(swOnButton != null) {
            swOnButton.setClickable(false);
            swOnButton.setLongClickable(false);
        }

        if(swOffButton != null) {
            swOffButton.setClickable(false);
            swOffButton.setLongClickable(false);
        }

        super.enterEditMode(overlayListener);
    }
}
