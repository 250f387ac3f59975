/*
 * Shows up to four sensor readings in one dashboard tile; each entry of the "devs" JSON list is a
 * device unique ID and a unit code joined by "##IHSPLIT##". onAttachedToWindow inflates a one-,
 * two-, three- or four-slot sub-layout chosen by list size and registers as observer on each
 * device it finds. It also sets each slot's icon, text color and graph click, and hides the unused
 * slots. Slots are addressed by numbered view IDs such as sensor_value_N, which are looked up by
 * name at run time, so the Nth list entry maps to slot N. updateWidget writes each value with its
 * unit label, and configure replaces the list through a unit selection dialog capped at four
 * entries.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.UnitSelectionDialog;
import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.graph.GraphUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Composite: device multiple Sensor view
 */
public class WidgetCompositeSensorDash extends IHDashCompositeWidget implements IWidgetConfigurable {

    private static final String TAG = "IH_WidgetCompositeSensorDash";

    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_compo_sensor_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_compo_sensor_dash_desc;

    private Integer textColor;
    /**
     * Raw "devs" entries in slot order, kept even when the device is not found, so that slot
     * numbering and the configure preselection stay aligned with the saved list.
     */
    private ArrayList<String> mUnits = new ArrayList<String>();
    protected boolean valueToUse = false;

    public WidgetCompositeSensorDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * MAIN WIDGET UPDATE
     */
    @Override
    public void updateWidget() {
        // Set text
        int i = 1;
        // Nothing is written in the layout editor preview.
        if(!isInEditMode()) {
            for (String unit : mUnits) {
                // Find device
                IHApplication ihApp = (IHApplication) getContext().getApplicationContext();
                IHMain ihMain = ihApp.getIHMain();

                // An entry "id##IHSPLIT##code" splits into the device ID and the numeric unit
                // code; an entry without a code part is skipped and takes no slot.
                String[] fldExp = unit.split("##IHSPLIT##");
                if (fldExp.length > 1) {
                    IHDevice dev = ihMain.findDeviceFromUniqueID(fldExp[0]);
                    Unit current_unit = new Unit(Integer.parseInt(fldExp[1]));

                    if (dev != null && dev instanceof ADevSensor) {
                        // The slot's TextView is found by building the ID name sensor_value_N and
                        // resolving it in the app package; a name missing from the inflated layout
                        // gives null, and the slot is left alone.
                        TextView val = (TextView) findViewById(getResources().getIdentifier("sensor_value_" + i, "id", getContext().getPackageName()));
                        String realvalue = ((ADevSensor) dev).getValueOfUnit(current_unit);
                        if (val != null) {
                            // A null value, or the literal text "null", is shown as "??";
                            // otherwise the value is followed by a space and the unit label, e.g.
                            // value 21.5 with label °C gives "21.5 °C".
                            if (realvalue != null && !realvalue.equalsIgnoreCase("null"))
                                val.setText(realvalue + " " + ((ADevSensor) dev).getUnit(current_unit.getCode()).getValue());
                            else
                                val.setText("??");
                        }
                    }
                    // The slot counter advances even when the device is missing or is not an
                    // ADevSensor, so later entries keep their own slots.
                    i++;
                }
            }

        }
    }


    // ------------
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        setupWidget();

        if (mParams != null) {
            // Multiple devices
            if (mParams.get("devs") != null) {
                // Parse list
                ObjectMapper jsonmapper = IHUtils.createJsonMapper();
                List<String> compolist;
                try {
                    // Parsed as a JSON string array; on failure it is logged and no slots or
                    // devices are set up.
                    compolist = jsonmapper.readValue(mParams.get("devs"), new TypeReference<List<String>>() {});
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG,"Could not read list of composite sw", e);
                    compolist = null;
                }
                // Add devices
                if (compolist != null) {
                    // Add relevant layout
                    int layoutsensor = -1;
                    LinearLayout compolayout = (LinearLayout) findViewById(AppResources.IdRes.composensor_layout);

                    if (compolayout != null) {
                        // Clearing first keeps a repeated attach from stacking sub-layouts.
                        compolayout.removeAllViews();
                        // List sizes 1 to 4 pick a matching sub-layout; any other size, such as 0
                        // or 5, inflates nothing, and the slot lookups below then find no views.
                        if (compolist.size() == 1) {
                            layoutsensor = AppResources.LayoutRes.single_sensor;
                        }
                        else if(compolist.size() == 2) {
                            layoutsensor = AppResources.LayoutRes.two_sensors;
                        }
                        else if(compolist.size() == 3) {
                            layoutsensor = AppResources.LayoutRes.three_sensors;
                        }
                        else if(compolist.size() == 4) {
                            layoutsensor = AppResources.LayoutRes.four_sensors;
                        }
                        if (layoutsensor != -1) {
                            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // Inflated without a parent, so the layout params are given to addView
                            // instead: fill in both directions with weight 1.
                            View splayout = inflater.inflate(layoutsensor, null);
                            compolayout.addView(splayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                        }
                    }


                    int i = 1;
                    mUnits.clear();
                    for (String devId : compolist) {
                        // Find device
                        IHApplication ihApp = (IHApplication) getContext().getApplicationContext();
                        IHMain ihMain = ihApp.getIHMain();

                        String[] fldExp = devId.split("##IHSPLIT##");
                        final IHDevice dev = ihMain.findDeviceFromUniqueID(fldExp[0]);
                        // fldExp[1] is read with no length check, so every saved entry must carry
                        // a unit code here.
                        final Unit current_unit = new Unit(Integer.parseInt(fldExp[1]));

                        // Each entry is recorded whether or not its device resolves.
                        mUnits.add(devId);
                        if (dev != null) {
                            IHUtils.logDebug(TAG, "Adding device to composite : " + dev.getName() + " (unit "+fldExp[1]+")");
                            // Any resolved device is kept, not only ADevSensor ones; updateWidget
                            // filters by type when writing values.
                            mDevices.add(dev);

                            dev.addObserver(this);

                            ImageView sensicon = (ImageView) findViewById(getResources().getIdentifier("sensor_icon_" + i, "id", getContext().getPackageName()));
                            if(sensicon != null) {
                                // The slot icon is derived from the unit together with the device.
                                sensicon.setImageResource(current_unit.getDefaultDashboardIcon(dev));
                            }

                            // Set text color
                            if(!isDemoMode()) {
                                TextView val = (TextView) findViewById(getResources().getIdentifier("sensor_value_" + i, "id", getContext().getPackageName()));
                                if (val != null) {
                                    // A text color in the widget definition wins over the theme's
                                    // text color.
                                    if (getDashWidgetDef() != null && getDashWidgetDef().txtColor != null)
                                        textColor = getDashWidgetDef().txtColor;
                                    else
                                        textColor = ihMain.mCurTheme.getTextColor();
                                    val.setTextColor(textColor);
                                }
                            }
                        }
                        // ------------------- Event
                        LinearLayout sensb = (LinearLayout) findViewById(getResources().getIdentifier("sensor_" + i, "id", getContext().getPackageName()));
                        // A slot gets handlers only if its device is a graphable ADevSensor with a
                        // graph dimension whose data type equals the entry's unit code; the first
                        // matching dimension is used and the loop stops.
                        if (sensb != null && dev != null && dev instanceof ADevSensor && ((ADevSensor)dev).isGraphable() &&
                                ((ADevSensor)dev).getGraphDimensions() != null &&
                                ((ADevSensor)dev).getGraphDimensions().size() > 0) {
                            for (final GraphDimension dim : ((ADevSensor)dev).getGraphDimensions()) {
                                if (dim.getDataType() == current_unit.getCode()) {
                                    // A tap opens the graph for that device and data type. The
                                    // slot's long-press handler consumes the press itself, so it
                                    // marks this widget as the dashboard's dragged widget before
                                    // showing the popup menu.
                                    sensb.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            trackWidgetAction();
                                            GraphUtils.startGraphActivity(activity, ((ADevSensor) dev).getUniqueId(), dim.getDataType(), 0);
                                        }
                                    });
                                    // --------------- EDIT MODE
                                    sensb.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View view) {
                                            // Set this widget in context
                                            ((DashboardActivity)activity).draggedWidget = WidgetCompositeSensorDash.this;
                                            showPopupMenu();
                                            return true;
                                        }
                                    });
                                    break;
                                }
                            }
                        }
                        // After the loop, i is one past the last used slot, and slots up to 4 are
                        // hidden; e.g. with three entries only slot 4 is visited, and a slot
                        // absent from the smaller layout is skipped by the null check.
                        i++;
                    }
                    // Hide other sensors
                    for ( ; i <= 4 ; i++) {
                        // Hide
                        LinearLayout sensb = (LinearLayout) findViewById(getResources().getIdentifier("sensor_" + i, "id", getContext().getPackageName()));
                        if (sensb != null) {
                            // Edit mode
                            sensb.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    // Set this widget in context
                                    ((DashboardActivity)activity).draggedWidget = WidgetCompositeSensorDash.this;
                                    showPopupMenu();
                                    return true;
                                }
                            });
                            // INVISIBLE keeps the slot's space in the layout instead of collapsing
                            // it as GONE would.
                            sensb.setVisibility(View.INVISIBLE);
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

        // Outside demo mode, having no resolved device shows the unavailable message.
        if (!isDemoMode && mDevices.size() == 0) {
            IHUtils.logWarning(TAG,"No associated device");
            unavailableWidget(AppResources.StringRes.msg_dash_compsensor_devices);
        }

        // Demo mode (only layout)
        if (isDemoMode()) {
            // Demo mode shows the four-slot layout as a sample, with no values.
            LinearLayout compolayout = (LinearLayout) findViewById(AppResources.IdRes.composensor_layout);
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View splayout = inflater.inflate(AppResources.LayoutRes.four_sensors, null);
            compolayout.addView(splayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        }

        // device name
        final TextView devname = (TextView) findViewById(AppResources.IdRes.device_name);
        if (devname != null) {
            if (!isDemoMode && mName != null) {
                devname.setText(mName);
            } else {
                // Demo mode, or no configured name, shows a fixed label.
                devname.setText("Global Sensor");
            }
        }
        // Show name?
        if (mParams != null && mParams.get("showname") != null &&
                mParams.get("showname").equals("false")) {
            View namerl = findViewById(AppResources.IdRes.device_name);
            if (namerl != null) namerl.setVisibility(View.GONE);
        }

        // Fills the slot values once after setup.
        updateWidget();
    }


    // ---------------- COMPOSITE UTILS
    /**
     * Config composite : launch dev/unit select multi dialog with existing values
     */
    @Override
    public void configure() {
        ArrayList<String> initSelect = new ArrayList<String>();
        // The preselection uses the raw entries, device ID and unit code together.
        for(String cunit : mUnits) initSelect.add(cunit);

        // Unit codes accepted by the selection dialog
        ArrayList<Integer> unitFilter = new ArrayList<Integer>();
        unitFilter.add(14);
        unitFilter.add(20);

        UnitSelectionDialog sd = new UnitSelectionDialog(activity, ADevSensor.class, unitFilter, initSelect);
        // Capped at 4 to match the largest sub-layout.
        sd.setMaxSelection(4);
        sd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                UnitSelectionDialog dsd = (UnitSelectionDialog) dialogInterface;
                if (dsd.isValidated() && dsd.getSelection() != null) {
                    IHApplication app = (IHApplication) getContext().getApplicationContext();
                    IHMain ihm = app.getIHMain();

                    // Clear old
                    for(IHDevice dev : mDevices) { dev.getConnector().decreaseFocusCount(); dev.deleteObserver(WidgetCompositeSensorDash.this); }
                    // Old devices have just had their focus count lowered and their observer
                    // removed; both lists are then rebuilt from the selection.
                    mUnits.clear(); mDevices.clear();
                    // Refresh new list
                    for (String devId : dsd.getSelection()) {
                        String[] fldExp = devId.split("##IHSPLIT##");
                        IHDevice iDev = ihm.findDeviceFromUniqueID(fldExp[0]);

                        mUnits.add(devId);
                        // An ID that no longer resolves adds null to mDevices;
                        // onDetachedFromWindow skips null entries.
                        mDevices.add(iDev);
                    }
                    // Save param
                    ObjectMapper jsonMapper = IHUtils.createJsonMapper();
                    try {
                        // Saved under "devs" in the same "id##IHSPLIT##code" form that
                        // onAttachedToWindow parses.
                        setDashWidgetParam("devs", jsonMapper.writeValueAsString(dsd.getSelection()));
                    } catch (Exception e) {
                        IHUtils.logWarningWithThrowable(TAG,"Could not write composite list", e);
                    }
                    saveAndReloadDashDefs();
                }
            }
        });
        sd.show();
    }

    // ----------------
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Remove listener
        if (mDevices != null && mDevices.size() > 0) {
            for (IHDevice dev : mDevices) {
                // Null entries can come from configure, hence this check.
                if (dev != null) {
                    dev.deleteObserver(this);
                    IHUtils.logDebug(TAG, "Removing observer");
                }
            }
        }
    }

    @Override
    public void enterEditMode(View.OnTouchListener touchListener) {
        // Remove long click used to show popup (useless now)
        for (int i = 1 ; i <= 4 ; i++) {
            // Slots stop taking taps and long presses in edit mode, so their graph and popup
            // handlers do not fire; the base class then handles the rest of edit mode.
            LinearLayout sensb = (LinearLayout) findViewById(getResources().getIdentifier("sensor_" + i, "id", getContext().getPackageName()));
            if (sensb != null) {
                sensb.setClickable(false);
                sensb.setLongClickable(false);
            }
        }
        super.enterEditMode(touchListener);
    }
}
