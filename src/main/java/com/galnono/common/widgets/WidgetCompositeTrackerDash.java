/*
 * Draws several tracker devices as concentric arcs on one DecoView gauge, and shows a text line
 * that cycles through the devices' values every three seconds. Each arc is filled to its device's
 * progress toward its goal. onAttachedToWindow reads the "devs" widget parameter, a JSON list of
 * device unique IDs. It resolves and observes each device, adds one series per device and records
 * the series index in serieIndexes, which updateWidget then uses to turn each value/goal ratio
 * into an event on the right arc. configure rewrites "devs" from a selection dialog and reloads
 * the dashboard, while detaching or entering edit mode stops the cycling text.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hookedonplay.decoviewlib.DecoView;
import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.IHUtils;
import com.galnono.common.common.DeviceSelectDialog;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.ADevFlexFitbitTracker;
import com.galnono.common.devices.DevTrackerCalories;
import com.galnono.common.devices.DevTrackerDistance;
import com.galnono.common.devices.DevTrackerFloors;
import com.galnono.common.devices.DevTrackerSteps;
import com.galnono.common.devices.DevTrackerWeight;
import com.galnono.common.devices.IHDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WidgetCompositeTrackerDash extends IHDashCompositeWidget implements IWidgetConfigurable {
    private static final String TAG = "IH_WidgetCompositeTrackerDash";

    public static int WIDGET_LAYOUTRESOURCE = LayoutRes.widget_compo_tracker_dash;
    public static int WIDGET_DESCRIPTION = StringRes.widget_compo_tracker_dash_desc;

    /**
     * Arc color for each tracker type, keyed by the exact runtime class that is looked up when a
     * series is built.
     */
    private HashMap<Class, Integer> colors = null;
    /**
     * Maps each ID from the "devs" list to the index DecoView returned for its series, so
     * updateWidget can send each device's fill to the right arc.
     */
    private HashMap<String, Integer> serieIndexes = new HashMap<String, Integer>();

    private DecoView gauge = null;

    /**
     * Runs the cycling text on the thread that built the view.
     */
    final Handler txtUpdateHandler = new Handler();
    /**
     * Position in mDevices of the next device whose value the text shows.
     */
    private int devIdToShow = 0;
    Runnable txtUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if( !isInEditMode() ) {
                TextView txtVal = (TextView) WidgetCompositeTrackerDash.this.findViewById(IdRes.tracker_value);
                if (mDevices != null && mDevices.size() > 0 && txtVal != null) {

                    // Wraps back to the first device after the last one, and also when the list
                    // has shrunk since the previous tick.
                    if (devIdToShow > mDevices.size() - 1)
                        devIdToShow = 0;

                    ADevFlexFitbitTracker curDev = (ADevFlexFitbitTracker) mDevices.get(devIdToShow);
                    curDev.getValueOfUnit(curDev.getUnit(curDev.trackerUnit));
                    // Shows the value in the tracker's own unit followed by its unit label, then
                    // moves on to the next device.
                    txtVal.setText(curDev.getValueOfUnit(curDev.getUnit(curDev.trackerUnit)) + " " + curDev.getSensorUnit());
                    devIdToShow++;
                }
            }

            // Reposts itself every 3000 ms even when nothing was shown, so the loop keeps running
            // until disableTxtUpdate removes it.
            txtUpdateHandler.postDelayed(this, 3000);
        }
    };

    public WidgetCompositeTrackerDash(Context context, AttributeSet attrs) {
        super(context, attrs);
        mName = "Composite Tracker";

        // Five tracker types get a fixed opaque color, and the demo drawing picks three of them.
        colors = new HashMap<Class, Integer>();
        colors.put(DevTrackerDistance.class, Color.argb(255, 64, 155, 207));
        colors.put(DevTrackerCalories.class, Color.argb(255, 253, 160, 69));
        colors.put(DevTrackerSteps.class, Color.argb(255, 178, 94, 255));
        colors.put(DevTrackerWeight.class, Color.argb(255, 22, 175, 125));
        colors.put(DevTrackerFloors.class, Color.argb(255, 222, 222, 0));
    }

    @Override
    public void updateWidget() {
        // Nothing is drawn in the layout editor preview.
        if(!isInEditMode()) {
            for (IHDevice dev : mDevices) {
                // Skips null entries and any device that is not a tracker, because the cast below
                // needs one.
                if (dev == null || !(dev instanceof ADevFlexFitbitTracker)) {
                    continue;
                }

                ADevFlexFitbitTracker curDev = (ADevFlexFitbitTracker) dev;
                float percentFill = 0.0f;
                if (curDev.getValue() != null && curDev.getGoalValue() != null) {
                    // When start and goal weights are equal, the code falls through to the plain
                    // ratio, which keeps the weight formula from dividing by zero.
                    if (dev instanceof DevTrackerWeight && ((DevTrackerWeight) curDev).getStartWeight().floatValue() != curDev.getGoalValue().floatValue()) {
                        // Weight measures progress from the start weight toward the goal, for loss
                        // or gain; moving away from the goal gives 0. Example: start 80, goal 70,
                        // now 75 gives (75-80)/(70-80) = 0.5.
                        percentFill = Math.max(0.0f, (curDev.getValue().floatValue() - ((DevTrackerWeight) curDev).getStartWeight().floatValue()) / (curDev.getGoalValue().floatValue() - ((DevTrackerWeight) curDev).getStartWeight().floatValue()));
                    } else {
                        // Plain ratio of value to goal: for example, 5000 steps against a goal of
                        // 10000 gives 0.5.
                        percentFill = curDev.getValue().floatValue() / curDev.getGoalValue().floatValue();
                    }
                }

                Integer serieIndex = serieIndexes.get(curDev.getUniqueId());
                if (serieIndex == null) {
                    // Devices that got no series when the widget attached are skipped.
                    continue;
                }
                // Scales the ratio to the series' 0–100 range, so 0.5 becomes a fill of 50.
                DecoEvent item = new DecoEvent.Builder(percentFill * 100).setIndex(serieIndex).build();
                gauge.addEvent(item);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Builds the base views before the parameters are read and the gauge is filled.
        setupWidget();

        if (mParams != null) {
            if (mParams.get("devs") != null) {
                ObjectMapper mapper = IHUtils.createJsonMapper();

                List<String> deviceIds = null;
                try {
                    // A list that cannot be parsed is logged and leaves deviceIds null, so no arcs
                    // are added and the text loop is not started.
                    deviceIds = mapper.<List<String>>readValue(mParams.get("devs"), new TypeReference<List<String>>() {
                    });
                } catch (Exception ex) {
                    IHUtils.logWarningWithThrowable(TAG, "Could not read list of composite sw", ex);
                }

                gauge = (DecoView) this.findViewById(IdRes.dynamicArcView);
                if (deviceIds != null && gauge != null) {


                    // Grey background track, fully drawn and as wide as all device arcs together:
                    // 15 per listed ID, so 45 for three.
                    SeriesItem seriesItem = new SeriesItem.Builder(Color.argb(255, 218, 218, 218)).setRange(0, 100, 100).setInitialVisibility(true).setLineWidth(deviceIds.size() * 15f).build();
                    gauge.addSeries(seriesItem);


                    // Create series
                    float serieWidth = 15f;
                    // Centers the arcs on the background: for three IDs the insets are -15, 0 and
                    // 15.
                    float currentStartPosition = -(((deviceIds.size() - 1) * serieWidth) / 2);
                    for (String devid : deviceIds) {
                        IHDevice curDev = ((IHApplication) getContext().getApplicationContext()).getIHMain().findDeviceFromUniqueID(devid);
                        if (curDev != null) {
                            IHUtils.logDebug(TAG, "Adding device to composite : " + curDev.getName());
                            // Only resolved devices join mDevices and are observed, so that their
                            // updates call back into this widget.
                            mDevices.add(curDev);
                            curDev.addObserver(WidgetCompositeTrackerDash.this);

                            SeriesItem serieItem = new SeriesItem.Builder(colors.get(curDev.getClass())).setRange(0, 100, 0).setLineWidth(serieWidth).setInset(new PointF(currentStartPosition, currentStartPosition)).build();
                            // addSeries returns the new series' index, which is stored for
                            // updateWidget.
                            serieIndexes.put(devid, gauge.addSeries(serieItem));
                        }
                        // Advances even for an ID that did not resolve, so each arc keeps the slot
                        // of its list position and a gap stays where the missing device would be.
                        currentStartPosition += (serieWidth);
                    }

                    // The text loop starts only when the gauge exists and the list was read.
                    enableTxtUpdate();
                }
            }

            if (mParams.get("name") != null) {
                mName = mParams.get("name");
            }
        }

        if (hasFocus) {
            onWidFocusGet();
        }

        // Outside demo mode, a widget with no resolved device shows an unavailable message
        // instead.
        if (!isDemoMode && mDevices.size() == 0) {
            IHUtils.logWarning(TAG, "No associated device");

            unavailableWidget(StringRes.msg_dash_comptracker_devices);
        }

        // Demo mode draws three fixed arcs filled to 15, 30 and 45 on a 45-wide track, with insets
        // of -15, 0 and 15.
        if (isDemoMode()) {
            gauge = (DecoView) this.findViewById(IdRes.dynamicArcView);

            //Create background track
            SeriesItem seriesItem = new SeriesItem.Builder(Color.argb(255, 218, 218, 218)).setRange(0, 100, 100).setInitialVisibility(true).setLineWidth(45f).build();
            gauge.addSeries(seriesItem);

            // Create series
            float serieWidth = 15f;
            float serieMargin = 0f;
            // The demo colors come from entries 1 to 3 of this list, which follows the HashMap's
            // iteration order.
            List<Class> devTypes = new ArrayList<Class>(colors.keySet());
            float currentStartPosition = -(serieWidth + serieMargin);
            for (int i = 1; i <= 3; i++) {
                SeriesItem serieItem = new SeriesItem.Builder(colors.get(devTypes.get(i))).setRange(0, 100, i * 15).setInitialVisibility(true).setLineWidth(serieWidth).setInset(new PointF(currentStartPosition, currentStartPosition)).build();
                gauge.addSeries(serieItem);
                currentStartPosition += (serieWidth + serieMargin);
            }
        }

        TextView tvName = (TextView) findViewById(IdRes.device_name);
        if (tvName != null) {
            // Demo mode and a missing name both show the fixed title.
            if(isDemoMode || mName == null)
                tvName.setText("Global Tracker");
            else
                tvName.setText(mName);
        }

        // Only the exact string "false" hides the name.
        if( mParams != null && mParams.get("showname") != null && mParams.get("showname").equals("false")) {
            View nameHolder = findViewById(IdRes.device_name);
            if (nameHolder != null) {
                nameHolder.setVisibility(View.GONE);
            }
        }

        // Draws the current progress as soon as the arcs exist.
        updateWidget();
    }

    @Override
    public void configure() {
        // The IDs of the devices now shown are passed to the dialog as its preselection.
        ArrayList<String> selectedDevices = new ArrayList<String>();
        for (IHDevice curDev : mDevices) {
            selectedDevices.add(curDev.getUniqueId());
        }

        // The dialog offers only devices of the tracker type.
        DeviceSelectDialog d = new DeviceSelectDialog(activity, ADevFlexFitbitTracker.class, selectedDevices);
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DeviceSelectDialog dlg = (DeviceSelectDialog) dialog;

                // Unless the selection was validated, dismissing the dialog changes nothing.
                if (dlg.isValidated() && dlg.getSelectedDevices() != null) {
                    IHMain MainHandler = ((IHApplication) WidgetCompositeTrackerDash.this.getContext().getApplicationContext()).getIHMain();

                    // Releases each old device's focus count and observer before the list is
                    // replaced.
                    for (IHDevice dev : mDevices) {
                        dev.getConnector().decreaseFocusCount();
                        dev.deleteObserver(WidgetCompositeTrackerDash.this);
                    }

                    mDevices.clear();
                    // IDs that no longer resolve are left out of mDevices but are still written to
                    // the parameter below.
                    for (String devid : dlg.getSelectedDevices()) {
                        IHDevice curDev = MainHandler.findDeviceFromUniqueID(devid);
                        if (curDev != null) {
                            mDevices.add(curDev);
                        }
                    }

                    ObjectMapper mapper = IHUtils.createJsonMapper();
                    try {
                        // Stored in the same JSON list form that onAttachedToWindow parses.
                        setDashWidgetParam("devs", mapper.writeValueAsString(dlg.getSelectedDevices()));
                    } catch (Exception ex) {
                        IHUtils.logWarningWithThrowable(TAG, "Could not write composite list", ex);
                    }

                    // Persists the dashboard with the new parameter and reloads it.
                    saveAndReloadDashDefs();
                }
            }
        });
        d.show();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops observing every device, so that updates no longer reach a detached view.
        if (mDevices != null && mDevices.size() > 0) {
            for (IHDevice dev : mDevices) {
                if (dev != null) {
                    dev.deleteObserver(this);
                    IHUtils.logDebug(TAG, "Removing observer");
                }
            }
        }

        disableTxtUpdate();
    }

    private void enableTxtUpdate() {
        if(txtUpdateHandler != null) {
            // Removing first keeps a repeated call from scheduling a second loop.
            txtUpdateHandler.removeCallbacks(txtUpdateRunnable);
            txtUpdateHandler.postDelayed(txtUpdateRunnable, 3000);
        }
    }

    private void disableTxtUpdate() {
        if(txtUpdateHandler != null) {
            txtUpdateHandler.removeCallbacks(txtUpdateRunnable);
        }
    }

    @Override
    public void enterEditMode(OnTouchListener touchListener) {
        // Stops the cycling text before the superclass switches to edit mode.
        disableTxtUpdate();
        super.enterEditMode(touchListener);
    }
}
