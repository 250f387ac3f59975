/*
 * Shows the summed live power of several electricity meters on one dashboard gauge, as a
 * whole-number reading with a unit and a hand rotated across a half-circle between configurable
 * bounds. onAttachedToWindow rebuilds the meter list from saved device ids, observes each meter
 * and applies the saved name, visibility and bounds. It then draws through updateWidget, which
 * passes the total to setValue. A min/max menu item and configure() change the bounds or the meter
 * list and write them back to the dashboard definition. Detaching removes the observers.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.DeviceSelectDialog;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.devices.interfaces.IElecMeterDevice;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Electricity meter for composite widgets.
 */
public class WidgetCompositeElectricityDash extends IHDashCompositeWidget implements IWidgetConfigurable {
    // Resource ids
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_compo_electricity_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_compo_electricity_dash_desc;

    // Log tag
    private static final String TAG = "IH_WidgetCompositeElectricityDash";

    // Params
    protected static final String PARAM_MINVALUE = "min";
    /**
     * These keys hold the gauge bounds as text. They are read from mParams on attach and written
     * by the min/max dialog.
     */
    protected static final String PARAM_MAXVALUE = "max";

    // Current switch status
    protected boolean valueToUse = false;

    // Specific display for electricity
    private ImageView ivHand;
    /**
     * Set while the hand is rotating. setValue skips new values until the running animation ends,
     * so the hand can lag behind the number until a later update.
     */
    private boolean handAnimating = false;
    /**
     * Holds the target angle of the last started animation, which becomes the start angle of the
     * next one; it is 0 at first.
     */
    private float currentAngle = 0;
    /**
     * The default bounds of 0 to 5000 are replaced by saved params on attach or by the min/max
     * dialog.
     */
    private Double boundMin = 0.0;
    private Double boundMax = 5000.0;
    private Unit unit = new Unit(3);

    /*****************************************************************************************************
     *-----------------------------------------CONSTRUCTORS-------------------------------------------*
     ****************************************************************************************************/
    /**
     * Constructor. Used by LayoutInflater to build this view from an XML file.
     * @param context Android context
     */
    public WidgetCompositeElectricityDash(Context context, AttributeSet attrs) {
        // The default name set after super is replaced by the name param, if there is one, when
        // the widget is attached.
        super(context, attrs);

        // Default composite widget name
        mName = "Global Electricity";
    }

    /*****************************************************************************************************
     *-----------------------------------------VIEW MANAGEMENT----------------------------------------*
     ****************************************************************************************************/
    /**
     * Set the correct power value, rotate graphical hand as needed.
     * @param value Electricity value.
     */
    protected void setValue(Double value) {
        // The hand view is looked up on every call; if it is missing, no animation starts and
        // currentAngle stays as it was.
        ivHand = (ImageView) findViewById(AppResources.IdRes.img_hand);

        // Validate value
        if (value == null) {
            // A null value counts as zero before clamping.
            value = 0.0;
        }
        // The value is clamped to the minimum first and then to the maximum, so with inverted
        // bounds it ends at boundMax.
        if (value < boundMin) {
            value = boundMin;
        }

        // Calculate min / max of the hand
        if (value > boundMax) {
            value = boundMax;
        }
        float newAngle = -90;
        if (boundMax > boundMin) {
            // Maps the bounds onto -90 to 90 degrees; for example, bounds 0 to 5000 and value 1250
            // give 1250 * 180 / 5000 - 90 = -45. When boundMax is not above boundMin, the hand
            // stays at -90, and no division by zero happens.
            newAngle = (float)((value - boundMin) * 180.0 / (boundMax - boundMin)) - 90;
        }

        // Build an animation that will rotate image
        if (! handAnimating) {
            // The pivot sits at half the image width and 0.833 of its height, so the hand turns
            // about a point near its lower end.
            RotateAnimation anim = new RotateAnimation(currentAngle, newAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.833f);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setDuration(900);
            anim.setFillEnabled(true);
            // Fill-after keeps the hand at its final angle once the animation ends, because a view
            // animation does not move the view itself.
            anim.setFillAfter(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The flag is raised only when the animation actually starts, not when it is
                    // created or queued.
                    handAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    handAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // Launch animation
            if (ivHand != null) {
                ivHand.startAnimation(anim);
                // The new angle is recorded as soon as the animation is launched, not when it
                // finishes.
                currentAngle = newAngle;
            }
        }
    }

    /**
     * Update the widget based on the devices.
     */
    @Override
    public void updateWidget() {
        // Regular update if we're not in edit mode
        if (!this.isInEditMode()) {
            TextView mainValue = (TextView)this.findViewById(AppResources.IdRes.elec_value);

            // REGULAR MODE => get power from all devices to display
            Double meterValue = null;
            // With at least one device, the reading is their sum. Any other case, including an
            // empty list outside demo mode, falls through to the sample branch below.
            if (mDevices != null && mDevices.size() > 0) {
                for (IHDevice device : mDevices) {
                    if (device instanceof IElecMeterDevice) {
                        Double devDouble = null;
                        devDouble = ((IElecMeterDevice)device).getCurPower();
                        if (devDouble != null) {
                            // Devices without a power reading are skipped, and the total stays
                            // null only if none reports one. For example, 1200.7 and 300.6 give
                            // 1501.3, which is shown as 1501 followed by the unit.
                            meterValue = (meterValue == null ? 0 : meterValue) + devDouble;
                        }
                    }
                }

                // Set hand position
                if (meterValue != null) {
                    // setValue may leave the hand where it is while an earlier animation runs, but
                    // the text below is updated every time.
                    setValue(meterValue);
                    mainValue.setText(String.valueOf(meterValue.intValue()) + " " + unit.getValue());
                } else {
                    // When no device reports a reading, the text shows ?? and the hand keeps its
                    // last position.
                    mainValue.setText("??");
                }
            }

            // DEMO MODE => update for sample values
            else {
                // The sample reading is 1250 W; with the default bounds the hand goes to -45
                // degrees.
                Double demoValue = 1250.0;
                setValue(demoValue);
                if (mainValue != null) {
                    mainValue.setText(String.valueOf(demoValue.intValue()) + " W");
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // General widget setup
        this.setupWidget();

        // Read previous config if any
        if (mParams != null) {
            // devs holds a JSON array of device unique ids, as written by configure(). A parse
            // failure is logged, and no device is added.
            if (mParams.get("devs") != null) {
                ObjectMapper mapper = IHUtils.createJsonMapper();
                List<String> saved = null;
                try {
                    saved = mapper.readValue(mParams.get("devs"), new TypeReference<List<String>>(){});
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Could not read list of composite sw", e);
                }
                if (saved != null) {
                    for (String uniqueId : saved) {
                        IHDevice newDevice = ((IHApplication)getContext().getApplicationContext()).getIHMain().findDeviceFromUniqueID(uniqueId);
                        // Ids that no longer resolve to a device are skipped.
                        if (newDevice != null) {
                            IHUtils.logDebug(TAG, "Adding device to composite : " + newDevice.getName());
                            this.mDevices.add(newDevice);
                            // Each loaded meter gets this widget as an observer;
                            // onDetachedFromWindow removes these observers again.
                            newDevice.addObserver(this);
                        }
                    }
                }
            }

            if (mParams.get("name") != null) {
                mName = mParams.get("name");
            }
        }

        // We need to update devices if we have focus
        if (hasFocus) {
            this.onWidFocusGet();
        }

        // No device to show? Not available then
        if (! isDemoMode && mDevices.size() == 0) {
            // Outside demo mode, an empty list marks the widget unavailable with a message, but
            // the setup below still runs.
            IHUtils.logWarning(TAG, "No associated device");
            this.unavailableWidget(AppResources.StringRes.msg_dash_compelectricity_devices);
        }

        // Device name label
        TextView tvLabel = (TextView)this.findViewById(AppResources.IdRes.device_name);
        if (tvLabel != null) {
            if (isDemoMode || mName == null) {
                // Demo mode always shows the default name, even when a name param is saved.
                tvLabel.setText("Global Electricity");
            } else {
                tvLabel.setText(mName);
            }
        }

        // Hide name if asked
        if (mParams != null && mParams.get("showname") != null && mParams.get("showname").equals("false")) {
            // Only the exact string false in showname hides the name; any other value, or no
            // value, keeps it visible.
            final View tvName = this.findViewById(AppResources.IdRes.device_name);
            if (tvName != null) {
                tvName.setVisibility(View.GONE);
            }
        }

        // Set min/max values
        if (mParams != null && ! isDemoMode) {
            if (mParams.get(PARAM_MINVALUE) != null) {
                try {
                    // Unparsable numbers are printed and ignored, so the previous bound stays. The
                    // bounds are read before the final updateWidget, so the first full draw uses
                    // them.
                    this.setBoundMin(Double.parseDouble(mParams.get(PARAM_MINVALUE)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (mParams.get(PARAM_MAXVALUE) != null) {
                try {
                    this.setBoundMax(Double.parseDouble(mParams.get(PARAM_MAXVALUE)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Update widget
        updateWidget();
    }

    /*****************************************************************************************************
     *-------------------------------------GETTERS / SETTERS-------------------------------------------*
     ****************************************************************************************************/
    /**
     * Get the minimum value for the electricity meter.
     * @return Double corresponding to the min.
     */
    public Double getBoundMin() {
        return boundMin;
    }

    /**
     * Set the minimum value for the electricity meter.
     * @param boundMin Double corresponding to the min.
     */
    public void setBoundMin(Double boundMin) {
        // The new value takes effect on the next setValue call and is not checked against the
        // maximum.
        this.boundMin = boundMin;
    }

    /**
     * Get the maximum value for the electricity meter.
     * @return Double corresponding to the max.
     */
    public Double getBoundMax() {
        return boundMax;
    }


    /**
     * Set the maximum value for the electricity meter.
     * @param boundMax Double corresponding to the max.
     */
    public void setBoundMax(Double boundMax) {
        this.boundMax = boundMax;
    }

    /*****************************************************************************************************
     *--------------------------------------PREFERENCES MENUS-----------------------------------------*
     ****************************************************************************************************/
    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        // Get basic menu items from parent
        List<DialogItem> items = super.getConfigurationMenuItems();

        // Add specific item
        items.add(new IconItem() {
            @Override
            public String getName(Context context) {
                return context.getString(AppResources.StringRes.menu_minmax);
            }

            @Override
            public int getIconResource() {
                return AppResources.DrawableRes.ic_perm_data_setting_black_48dp;
            }

            @Override
            public boolean onClick(IHDevActivity activity, View v) {
                final DashboardActivity act = (DashboardActivity) activity;
                // The dialog opens with the current bounds.
                MinMaxDialog dialog = new MinMaxDialog(activity, boundMin, boundMax);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Get data from dialog
                        android.support.v7.app.AlertDialog customDialog = (android.support.v7.app.AlertDialog) dialog;
                        // When OK is pressed, the values are read back from the dialog's fields by
                        // id.
                        TextView tvMin = (TextView) customDialog.findViewById((AppResources.IdRes.value_min));
                        TextView tvMax = (TextView) customDialog.findViewById((AppResources.IdRes.value_max));

                        try {
                            // A parse failure skips the refresh and the save, and changes
                            // neither bound.
                            Double newMin = Double.parseDouble(tvMin.getText().toString());
                            Double newMax = Double.parseDouble(tvMax.getText().toString());
                            setBoundMin(newMin);
                            setBoundMax(newMax);

                            // Update widget now
                            updateWidget();

                            // Store in dashboard
                            DashWidgetDef dwd = act.findWidgetDef(WidgetCompositeElectricityDash.this.id);
                            if (dwd != null) {
                                // The raw field text is stored, not the parsed number, and
                                // onAttachedToWindow parses it again on the next attach.
                                dwd.params.put(PARAM_MINVALUE, tvMin.getText().toString());
                                dwd.params.put(PARAM_MAXVALUE, tvMax.getText().toString());
                            }
                            // The dashboard is saved even if no widget definition matches this id.
                            // In that case the new bounds live only in this instance's fields.
                            act.saveDashboardDefs();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The dialog closes whether or not the values parsed.
                        dialog.dismiss();
                    }
                });

                dialog.show();
                return true;
            }
        });

        return items;
    }

    /**
     * Show a dialog with the list of electricity meters.
     * Overriden from parent so that we can persist the list of composite devices as well.
     */
    @Override
    public void configure() {
        // Build the list of selected devices
        ArrayList<String> deviceIdList = new ArrayList<>();
        // The ids of the meters in use now are passed to the selection dialog, together with the
        // meter interface class.
        for (IHDevice device : mDevices) {
            // Add device
            deviceIdList.add(device.getUniqueId());
        }

        // Open selection dialog
        DeviceSelectDialog dsd = new DeviceSelectDialog(activity, IElecMeterDevice.class, deviceIdList);
        dsd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DeviceSelectDialog selectDialog = (DeviceSelectDialog) dialog;
                // Only a confirmed dialog with a non-null selection changes anything; any other
                // dismissal keeps the current meters.
                if (selectDialog.isConfirmed() && selectDialog.getSelectedDeviceIds() != null) {
                    // Build list of new devices
                    final IHMain ihm = ((IHApplication) WidgetCompositeElectricityDash.this.getContext().getApplicationContext()).getIHMain();

                    // Update current status
                    for (IHDevice device : WidgetCompositeElectricityDash.this.mDevices) {
                        // Each old meter has its connector focus count decreased and drops this
                        // observer before the list is cleared.
                        device.getConnector().decreaseFocusCount();
                        device.deleteObserver(WidgetCompositeElectricityDash.this);
                    }
                    WidgetCompositeElectricityDash.this.mDevices.clear();

                    // Add newly selected meters
                    for (String deviceId : selectDialog.getSelectedDeviceIds()) {
                        IHDevice newDevice = ihm.findDeviceFromUniqueID(deviceId);
                        // A selected id is kept only if it resolves to a device that is a meter
                        // and currently reports a power value.
                        if (newDevice != null && newDevice instanceof IElecMeterDevice && ((IElecMeterDevice)newDevice).getCurPower() != null) {
                            WidgetCompositeElectricityDash.this.mDevices.add(newDevice);
                        }
                    }

                    // Persist new list of meters in this widget, save dashboards
                    ObjectMapper mapper = IHUtils.createJsonMapper();
                    try {
                        // The saved list holds every selected id, including those filtered out
                        // above. The next attach does not check for a power reading, so it can
                        // load them again.
                        setDashWidgetParam("devs", mapper.writeValueAsString(selectDialog.getSelectedDeviceIds()));
                    } catch (Exception e) {
                        IHUtils.logWarningWithThrowable(TAG, "Could not write composite list", e);
                    }

                    // Save and reload dash defs
                    saveAndReloadDashDefs();
                }
            }
        });
        dsd.show();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only the observer links are removed; the device list itself is kept.
        super.onDetachedFromWindow();

        // Delete observers from devices
        if (mDevices != null && mDevices.size() > 0) {
            for (IHDevice device : mDevices) {
                device.deleteObserver(this);
                IHUtils.logDebug(TAG, "Removing observer");
            }
        }
    }
}
