/*
 * Builds the whole dialog in onCreate: icon, title, close button and a vertical layout with a
 * percentage label over a 0–100 slider. The label follows every slider change, but the device
 * receives a level only when a touch on the slider ends, so dragging sends one command per
 * gesture. Every view and setting is put in place before super.onCreate runs, which comes last.
 */
package com.galnono.common.widgets;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.BaseDialog;
import com.galnono.common.devices.DevDimmer;

/**
 * Dialog for dimmers: a slider from 0 to 100 %. The level is sent when the slider is released.
 */
public class DimmerDialog extends BaseDialog {

    private final DevDimmer device;

    public DimmerDialog(IHDevActivity activity, DevDimmer device) {
        super(activity);
        this.device = device;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setIcon(AppResources.DrawableRes.wid_light);
        setCancelable(true);
        setTitle(device.getName());
        // The button only closes the dialog; levels were already sent on each release.
        setButton(BUTTON_NEGATIVE, getContext().getString(AppResources.StringRes.menu_close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        final TextView value = new TextView(getContext());
        value.setGravity(Gravity.CENTER_HORIZONTAL);
        value.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
        final SeekBar bar = new SeekBar(getContext());
        // A maximum of 100 makes the slider's progress equal the percentage sent to the device.
        bar.setMax(100);
        // An unknown (null) level shows as 0
        int level = (device.getDimValue() != null) ? device.getDimValue() : 0;
        // The progress is set before the listener is attached, so no callback fires for it; the
        // label is therefore set by hand on the next line.
        bar.setProgress(level);
        value.setText(level + "%");
        layout.addView(value);
        layout.addView(bar);

        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for every change during a drag and only updates the label; nothing is sent
                // here.
                value.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the final position is sent: dragging from 20 to 65 sends 65 once.
                device.setDimValueFromUI(seekBar.getProgress());
                Toast.makeText(getContext(), getContext().getString(AppResources.StringRes.toast_dimmer,
                        device.getName(), seekBar.getProgress()), Toast.LENGTH_SHORT).show();
            }
        });

        // 10 dp converted to pixels for the screen density and used as padding on all four sides.
        int px10 = (int) IHUtils.dpToPxByDensity(10, getContext());
        setView(layout, px10, px10, px10, px10);

        // Called last, so the icon, title, button and view set above are already in place.
        super.onCreate(savedInstanceState);
    }
}
