/*
 * Runs a dashboard widget that links a group of output switches to a group of input security
 * sensors. Tapping its icon, after any confirmation, pulses or turns on every switch, and the
 * shown icon follows whether any sensor is tripped. On attach, JSON lists of unique IDs stored
 * under the params "devs" and "sens" are resolved through IHMain into mDevices and mSensors, and
 * the widget observes each device. Detaching stops that observation. configure() chains two
 * selection dialogs, switches first and then sensors, and each writes its ID list back to the
 * params and saves the dashboard definitions.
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
import android.widget.ViewSwitcher;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.common.DeviceSelectDialog;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.DashIconChooserDialog;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Widget to alternate representation of a boolean status, depending on sensor status.
 */
public class WidgetCompositeInOutPulseDash extends IHDashCompositeWidget implements ICustomizableIcon,IWidgetConfigurable {
    /**
     * Tag passed to every IHUtils log call in this class.
     */
    private static final String TAG = "IH_WidgetCompositeInOutPulseDash";
    /**
     * Public static resource ids for the layout this widget inflates and its description text.
     */
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_compo_in_out_pulse_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_compo_in_out_pulse_dash_desc;

    public WidgetCompositeInOutPulseDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the icon matching whether any of the sensors is tripped.
     */
    @Override
    public void updateWidget() {
        // Counts tripped sensors, though only whether the count is above zero affects the result.
        int sensorTrippedCount = 0;

        // With a null or empty sensor list the count stays 0, so child 0 is shown (or child 1 if
        // inverted).
        if (mSensors != null && mSensors.size() > 0) {
            for (IHDevice dev : mSensors) {
                // Entries that are not ASecuritySensor instances are skipped, and a null
                // isTripped() result counts as not tripped.
                if (dev != null && (dev instanceof ASecuritySensor)) {
                    Boolean devStatus = ((ASecuritySensor) dev).isTripped();
                    if (devStatus != null && devStatus) {
                        sensorTrippedCount++;
                    }
                }
            }
        }

        // For example, three sensors with one tripped gives a count of 1 and index 1; with none
        // tripped the index is 0.
        int showIconIdx = (sensorTrippedCount > 0 ? 1 : 0);

        // Inversion swaps the two indexes, so a tripped sensor shows child 0 instead of child 1.
        if (invertIcons) {
            showIconIdx = 1 - showIconIdx;
        }

        ViewSwitcher iconImgSW = (ViewSwitcher) this.findViewById(AppResources.IdRes.iconswitcher);
        // Without the switcher in the layout there is nothing to update.
        if (iconImgSW == null) { return; }

        // Calls setDisplayedChild only when the child really changes, so repeated updates with the
        // same state leave the switcher untouched.
        if (iconImgSW.getDisplayedChild() != showIconIdx) {
            iconImgSW.setDisplayedChild(showIconIdx);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setupWidget();

        // Initialize parameters
        if (mParams != null) {
            // Assumes the application object is an IHApplication; any other type would make this
            // cast throw.
            IHMain main = ((IHApplication) this.getContext().getApplicationContext()).getIHMain();

            // "devs" is expected to be a JSON array of device unique IDs, such as ["id1","id2"].
            if (mParams.get("devs") != null) {
                ObjectMapper mapper = IHUtils.createJsonMapper();
                List<String> deviceIds = null;
                try {
                    deviceIds = mapper.readValue(mParams.get("devs"), new TypeReference<List<String>>() {
                    });
                } catch (Exception ex) {
                    // If parsing fails the list stays null and no switches are added from this
                    // param.
                    IHUtils.logWarningWithThrowable(TAG, "Could not read list of composite sw", ex);
                }

                if (deviceIds != null) {
                    for (String deviceId : deviceIds) {
                        // IDs that IHMain cannot resolve are skipped without a log entry.
                        IHDevice dev = main.findDeviceFromUniqueID(deviceId);
                        if (dev != null) {
                            IHUtils.logDebug(TAG, "Adding device to composite : " + dev.getName());
                            mDevices.add(dev);
                            dev.addObserver(this);
                        }
                    }
                }
            }

            // "sens" uses the same JSON array format and fills mSensors instead of mDevices.
            if (mParams.get("sens") != null) {
                ObjectMapper mapper = IHUtils.createJsonMapper();
                List<String> sensorIds = null;
                try {
                    sensorIds = mapper.readValue(mParams.get("sens"), new TypeReference<List<String>>() {
                    });
                } catch (Exception ex) {
                    IHUtils.logWarningWithThrowable(TAG, "Could not read list of composite sw", ex);
                }

                if (sensorIds != null) {
                    for (String sensorId : sensorIds) {
                        IHDevice dev = main.findDeviceFromUniqueID(sensorId);
                        if (dev != null) {
                            IHUtils.logDebug(TAG, "Adding device to composite : " + dev.getName());
                            mSensors.add(dev);
                            dev.addObserver(this);
                        }
                    }
                }
            }

            // Get custom name (overrides default device name)
            if (mParams.get("name") != null) {
                // A stored name replaces mName, which is shown below unless in demo mode.
                mName = mParams.get("name");
            }
        }

        if (hasFocus) { onWidFocusGet(); }

        // Outside demo mode both groups need at least one resolved device; for example, two
        // switches and zero sensors marks the widget unavailable, and custom icons are then not
        // loaded.
        if (! isDemoMode && (mDevices.size() == 0 || mSensors.size() == 0)) {
            IHUtils.logWarning(TAG, "No associated switch and/or sensor");
            unavailableWidget(AppResources.StringRes.msg_dash_in_out_pulse_devices);
        } else {
            DashWidgetDef dashDef = getDashWidgetDef();
            if (dashDef != null) {
                // A resource icon takes precedence over an icon file, and a negative iconRsc
                // counts as no resource.
                if (dashDef.iconRsc != null && dashDef.iconRsc >= 0) {
                    changeIcons(getDashWidgetDef().iconRsc);
                } else if (dashDef.iconFile != null && !dashDef.iconFile.equals("")) {
                    setAllCustomIcons();
                }
            }
        }

        // Name
        TextView devNameTV = (TextView) this.findViewById(AppResources.IdRes.device_name);
        if (devNameTV != null) {
            // Demo mode always shows the default name, even when a custom name was stored.
            if (isDemoMode || mName == null) {
                devNameTV.setText(getContext().getString(AppResources.StringRes.widget_compo_in_out_pulse_dash_default_name));
            } else {
                devNameTV.setText(mName);
            }
        }
        // Only the exact string "false" hides the name; any other value, including "False", leaves
        // it visible.
        if (mParams != null && mParams.get("showname") != null && mParams.get("showname").equals("false")) {
            // Uses the same device_name view as the text above, so the name TextView itself is
            // hidden.
            View headerLL = this.findViewById(AppResources.IdRes.device_name);
            if (headerLL != null) {
                headerLL.setVisibility(View.GONE);
            }
        }

        ViewSwitcher iconImgSW = (ViewSwitcher) this.findViewById(AppResources.IdRes.iconswitcher);

        // In demo mode no listeners are attached, so tapping the icon does nothing.
        if (! isDemoMode && iconImgSW != null) {
            iconImgSW.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    // The confirmation text is built from mName; performAction does the work and
                    // cancelAction leaves every device unchanged.
                    WidgetCompositeInOutPulseDash.this.askConfirmationIfNeeded
                            (getDeviceConfirmText(mName), new IDashAction() {
                                @Override public void performAction() {
                                    WidgetCompositeInOutPulseDash.this.trackWidgetAction();
                                    // Tracks the action first, then fires every switch.
                                    switchThemAll(true);
                                }

                                @Override public void cancelAction() { }
                            });
                }
            });

            iconImgSW.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ((DashboardActivity) WidgetCompositeInOutPulseDash.this.activity).draggedWidget = WidgetCompositeInOutPulseDash.this;
                    showPopupMenu();
                    return true;
                }
            });
        }

        // Draws the initial sensor state once the lists and icons are set up.
        updateWidget();
    }

    private void switchThemAll(boolean status) {
        // Walks mDevices in order; entries that are not DevSwitch instances are skipped and get no
        // delay.
        for (IHDevice dev : mDevices) {
            if (dev != null && dev instanceof DevSwitch) {
                DevSwitch sw = ((DevSwitch) dev);
                // A pulseable switch gets a pulse, while any other switch is simply set on, so
                // none is ever turned off here.
                if (sw.isPulseable()) {
                    sw.sendPulseToBox();
                } else {
                    sw.setStatusFromUI(true);
                }
                // Waits 100 ms after each switch on the calling thread, so five switches block for
                // about 500 ms before the toast.
                IHUtils.sleepMillis(100);
            }
        }

        // The toast appears after the loop even if no switch was fired.
        Toast.makeText(getContext(), getContext().getString(AppResources.StringRes.toast_multi_pulse),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void changeIcons(Uri logo, int forStatus) {
        // Returns early when this icon is already set for the given status.
        if (this.iconUnChanged(logo, forStatus)) { return; }

        ImageView openIconView = null;
        // Status 1 targets the open image view and status 0 the closed one; any other status
        // leaves the view null, so nothing loads.
        if (forStatus == 1) {
            openIconView = (ImageView) this.findViewById(AppResources.IdRes.wid2_door_open);
        } else if (forStatus == 0) {
            openIconView = (ImageView) this.findViewById(AppResources.IdRes.wid2_door_closed);
        }

        // A null logo or a missing view skips the load.
        if (openIconView != null && logo != null) {

            mIHm.getDashIconsPicassoDownloader().load(logo)
                    .noFade().into(openIconView);
        }
    }

    @Override
    public void changeIcons(int rscId) {
        // Returns early when the resource id has not changed.
        if (this.iconUnChanged(rscId)) { return; }

        ImageView openIconView = (ImageView) this.findViewById(AppResources.IdRes.wid2_door_open);
        ImageView closedIconView = (ImageView) this.findViewById(AppResources.IdRes.wid2_door_closed);

        // Loads only if both views exist, so the two icons always come from the same resource id.
        if (openIconView != null && closedIconView != null) {
            // IHMain.dashIcon picks the variant for status 1 (open view) and status 0 (closed
            // view) of the same resource id.
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(rscId, 1))
                    .noFade().into(openIconView);
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(rscId, 0))
                    .noFade().into(closedIconView);
        }
    }

    @Override
    public void configure() {
        // Current IDs preselect entries in the dialogs so the user edits the existing selection.
        final ArrayList<String> selectedOuts = new ArrayList<String>();
        for (IHDevice dev : mDevices) {
            selectedOuts.add(dev.getUniqueId());
        }

        final ArrayList<String> selectedInSensors = new ArrayList<String>();
        for (IHDevice dev : mSensors) {
            selectedInSensors.add(dev.getUniqueId());
        }

        // Input sensor selection, shown once the output switch selection is confirmed
        final DeviceSelectDialog inputSensorSelectDiag =
                new DeviceSelectDialog(activity, ASecuritySensor.class, selectedInSensors,
                        "Select INPUT Sensors");

        // Acts only on a confirmed dialog with a non-null selection; cancelling keeps the current
        // sensors and params.
        inputSensorSelectDiag.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                DeviceSelectDialog diag = (DeviceSelectDialog) dialog;
                if (diag.isConfirmed() && (diag.getSelectedIds() != null)) {
                    IHMain main = ((IHApplication) WidgetCompositeInOutPulseDash.this.getContext()
                            .getApplicationContext()).getIHMain();

                    for (IHDevice dev : WidgetCompositeInOutPulseDash.this.mSensors) {
                        // Each old sensor gets its connector focus count decreased and loses this
                        // widget as observer before the list is rebuilt.
                        dev.getConnector().decreaseFocusCount();
                        dev.deleteObserver(WidgetCompositeInOutPulseDash.this);
                    }

                    WidgetCompositeInOutPulseDash.this.mSensors.clear();
                    // Unresolvable IDs are left out of mSensors, yet the param below stores the
                    // full selected list, including them.
                    for (String deviceId : diag.getSelectedIds()) {
                        IHDevice dev = main.findDeviceFromUniqueID(deviceId);
                        if (dev != null) {
                            WidgetCompositeInOutPulseDash.this.mSensors.add(dev);
                        }
                    }

                    // Write IDs of selected devices to widget params
                    ObjectMapper mapper = IHUtils.createJsonMapper();
                    try {
                        WidgetCompositeInOutPulseDash.this.setDashWidgetParam(
                                "sens", mapper.writeValueAsString(diag.getSelectedIds()));
                    } catch (Exception ex) {
                        IHUtils.logWarningWithThrowable(TAG, "Could not write composite list", ex);
                    }
                    // Persists the new "sens" value and reloads the dashboard definitions.
                    WidgetCompositeInOutPulseDash.this.saveAndReloadDashDefs();
                }
            }
        });

        // Output switch selection dialog.
        DeviceSelectDialog devSelectDiag =
                new DeviceSelectDialog(activity, DevSwitch.class, selectedOuts,
                        "Select OUTPUT Switches");

        // Same replacement steps as the sensor dialog, applied to mDevices and the "devs" param.
        devSelectDiag.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                DeviceSelectDialog diag = (DeviceSelectDialog) dialog;
                if (diag.isConfirmed() && (diag.getSelectedIds() != null)) {
                    IHMain main = ((IHApplication) WidgetCompositeInOutPulseDash.this.getContext()
                            .getApplicationContext()).getIHMain();

                    for (IHDevice dev : WidgetCompositeInOutPulseDash.this.mDevices) {
                        dev.getConnector().decreaseFocusCount();
                        dev.deleteObserver(WidgetCompositeInOutPulseDash.this);
                    }

                    WidgetCompositeInOutPulseDash.this.mDevices.clear();
                    for (String deviceId : diag.getSelectedIds()) {
                        IHDevice dev = main.findDeviceFromUniqueID(deviceId);
                        if (dev != null) {
                            WidgetCompositeInOutPulseDash.this.mDevices.add(dev);
                        }
                    }

                    // Write IDs of selected devices to widget params
                    ObjectMapper mapper = IHUtils.createJsonMapper();
                    try {
                        WidgetCompositeInOutPulseDash.this.setDashWidgetParam(
                                "devs", mapper.writeValueAsString(diag.getSelectedIds()));
                    } catch (Exception ex) {
                        IHUtils.logWarningWithThrowable(TAG, "Could not write composite list", ex);
                    }
                    // The sensor dialog opens only after a confirmed switch selection has been
                    // saved; cancelling the switch dialog skips sensor selection entirely.
                    WidgetCompositeInOutPulseDash.this.saveAndReloadDashDefs();

                    // Configure sensors when dialog is dismissed.
                    inputSensorSelectDiag.show();
                }
            }
        });

        // Configure switches first.
        devSelectDiag.show();
    }

    @Override
    public void changeIconDefault() {
        // The default icon key is looked up from the closed-door drawable and applied to both
        // states through changeIcons(int).
        changeIcons(DashIconChooserDialog.findIconKey(AppResources.DrawableRes.wid2_door_closed));
    }

    @Override
    protected void onDetachedFromWindow() {
        // The lists are not cleared here, only unobserved, so they still hold the devices after
        // detach.
        super.onDetachedFromWindow();

        // This stops observing every output switch and input sensor attached in onAttachedToWindow.
        if (mDevices != null && mDevices.size() > 0) {
            for (IHDevice dev : mDevices) {
                // No null check is made, since onAttachedToWindow adds only non-null devices.
                dev.deleteObserver(this);
                IHUtils.logDebug(TAG, "Removing observer");
            }
        }
        if (mSensors != null && mSensors.size() > 0) {
            for (IHDevice dev : mSensors) {
                dev.deleteObserver(this);
                IHUtils.logDebug(TAG, "Removing observer");
            }
        }
    }

    /**
     * Yes, this is an action widget.
     */
    @Override
    public boolean isActionWidget() {
        return true;
    }

    @Override
    public void enterEditMode(View.OnTouchListener touchListener) {
        // Turning off click and long-click on the switcher keeps edit-mode touches from firing
        // switches or the popup menu before the superclass sets up edit mode.
        ViewSwitcher iconImgSW = (ViewSwitcher) this.findViewById(AppResources.IdRes.iconswitcher);
        if (iconImgSW != null) {
            iconImgSW.setClickable(false);
            iconImgSW.setLongClickable(false);
        }
        super.enterEditMode(touchListener);
    }
}
