/*
 * Lets the user pick one set point of a thermostat from a wheel of every allowed value. onCreate
 * builds the list from the device's minimum to its maximum in step increments, reverses it so the
 * highest value comes first, and selects the entry that matches the current set point. The plus
 * and minus buttons move the wheel by one entry. OK writes the selected value to the device for
 * the set point index given at construction.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.BaseDialog;
import com.galnono.common.devices.DevThermostat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThermostatSetPointDialog extends BaseDialog {

    private static final String TAG = "IH_ThermostatSetPointDialog";
    private DevThermostat device = null;
    /**
     * 0 for the first set point and 1 for the second, as passed by ThermostatDialog.
     */
    private int mSetPointIndex = 0;

    private WheelPicker mPicker;
    /**
     * Parallel lists: realValues[i] is the value whose label is txtValues[i]. Both are reversed
     * together, so positions stay aligned with the picker.
     */
    private List<Double> realValues = new ArrayList<Double>();
    private List<String> txtValues = new ArrayList<String>();


    public ThermostatSetPointDialog(IHDevActivity activity, DevThermostat dev, int setPointIndex) {
        super(activity);
        device = dev;
        mSetPointIndex = setPointIndex;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setIcon(AppResources.DrawableRes.wid_thermostat);
        setCancelable(true);
        if (device != null) {
            this.setTitle(device.getName());
        }
        this.setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources()
                        .getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The picker's position indexes realValues directly, because both lists
                        // were reversed the same way.
                        Double myData = realValues.get(mPicker.getCurrentItemPosition());
                        IHUtils.logDebug(TAG, "Selected " + myData);
                        device.setSetPointFromUI(mSetPointIndex, myData);
                        dialog.dismiss();
                    }
                }
        );
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView svResp = (ScrollView) inflater.inflate(AppResources.LayoutRes.dialog_thermostatsetpoint, null);
        this.setView(svResp);

        Button butPlus = (Button) svResp.findViewById(AppResources.IdRes.but_plus);
        Button butMinus = (Button) svResp.findViewById(AppResources.IdRes.but_minus);
        butPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list runs from highest to lowest, so plus moves to the previous position and
                // stops at position 0, the maximum.
                int s = mPicker.getCurrentItemPosition();
                if (s > 0) {
                    mPicker.setSelectedItemPosition(s - 1);
                }
            }
        });
        butMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Minus moves toward the end of the list, the minimum, and stops at the last
                // index.
                int s = mPicker.getCurrentItemPosition();
                if (s < (realValues.size() - 1)) {
                    mPicker.setSelectedItemPosition(s + 1);
                }
            }
        });

        mPicker = (WheelPicker) svResp.findViewById(AppResources.IdRes.mainpicker);


        super.onCreate(savedInstanceState);

        // First display values.
        if (device != null) {
            Double current = device.getSetPoint(mSetPointIndex);
            Double vMin = device.getMinVal();
            int index = 0;
            int currentIdx = 0;
            // Each value is computed as min plus step times index in BigDecimal, rather than by
            // adding the step repeatedly, so rounding error does not build up. With min 15 and
            // step 0.5 the values are 15.0, 15.5, 16.0 and so on, up to and including the maximum.
            BigDecimal bMin = BigDecimal.valueOf(vMin);
            BigDecimal bStep = BigDecimal.valueOf(device.getStep());
            for (Double t = vMin; t <= device.getMaxVal();
                 t = bMin.add(bStep.multiply(BigDecimal.valueOf(index))).doubleValue()) {
                realValues.add(t);
                txtValues.add(t.toString() + device.getUnit(1).getValue());
                // Any value within one step of the current set point marks its index, and later
                // matches replace earlier ones. With step 0.5 and a current value of 20.2, both
                // 20.0 and 20.5 qualify, and 20.5 is kept.
                if (current != null && ((t == current) || Math.abs(current - t) < device.getStep())) {
                    currentIdx = index;
                }
                index++;
            }
            Collections.reverse(txtValues);
            Collections.reverse(realValues);
            // Converts the ascending index to its place in the reversed list: with 5 values and
            // currentIdx 1, the selection is 3. With no current set point, currentIdx stays 0 and
            // the last entry, the minimum, is selected.
            int idx = realValues.size() - currentIdx - 1;

            mPicker.setData(txtValues);
            mPicker.setSelectedItemPosition(idx);

        }
    }


}
