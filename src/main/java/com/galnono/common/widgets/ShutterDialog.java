/*
 * Shows a dialog for one shutter with a 0–100 position bar, buttons to close or open it fully, and
 * pulse and stop buttons when the device supports them. Releasing the bar or pressing a button
 * sends a command to the device; every action except a pulse also shows a toast. The dialog
 * observes the device from the end of onCreate and between onStart and onStop. Each notification
 * is posted through a Handler, which sets the bar to the device's position.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.BaseDialog;
import com.galnono.common.devices.DevShutter;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * Dialog for shutters.
 */
public class ShutterDialog extends BaseDialog implements android.view.View.OnClickListener, Observer {

    private static final String TAG = "IH_ShutterDialog";

    private DevShutter device = null;

    /**
     * Relays device notifications to the dialog on the Looper of the thread that built it. The
     * weak reference means a dialog that has been collected just drops late messages.
     */
    private static class DlgUpdateHandler extends Handler {
        private final WeakReference<ShutterDialog> mDlg;

        DlgUpdateHandler(ShutterDialog dlg) {
            mDlg = new WeakReference<>(dlg);
        }

        @Override public void handleMessage(Message msg) {
            ShutterDialog dlg = mDlg.get();
            if(dlg != null)
                dlg.handleMessage(msg);
        }
    }
    private DlgUpdateHandler mUpdateHandler;
    /**
     * Constructor.
     *
     * @param activity     IHDevActivity source
     * @param device       Shutter device.
     */
    public ShutterDialog(IHDevActivity activity, DevShutter device) {
        super(activity);
        this.device = device;
        mUpdateHandler = new DlgUpdateHandler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Prepare the dialog
        setIcon(R.drawable.wid_shutter);
        // Back key and outside taps can't close the dialog; it is closed with the Close button.
        setCancelable(false);
        setTitle(device.getName());
        setButton(BUTTON_NEGATIVE, activity.getResources().getString(R.string.menu_close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView sv = (ScrollView) inflater.inflate(R.layout.dialog_shutter, null);
        int px10 = (int) IHUtils.dpToPxByDensity(10, getContext());
        setView(sv, px10, px10, px10, 0);

        super.onCreate(savedInstanceState);

        SeekBar bar = (SeekBar) findViewById(R.id.dimmer_bar);
        // Position uses a 0–100 scale. The down button sends 0 and is reported as closing; the up
        // button sends 100 and is reported as opening.
        bar.setMax(100);
        // An unknown (null) position is shown as 0.
        bar.setProgress((device.getPosition() != null ? device.getPosition() : 0));

        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // A command goes out only when the finger lifts, not on each progress step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Call UI
                device.setPositionFromUI(seekBar.getProgress());

                // Show "toast"
                Toast toast;
                // The toast is chosen from the device's position as read after the command. A
                // value of 0 is reported as closing and 100 as opening, matching the buttons. Any
                // other value, for example 40, is shown as a percentage.
                if (device.getPosition() == 0) {
                    CharSequence text = getContext().getString(R.string.toast_shutter_closing, device.getName());
                    int duration = Toast.LENGTH_SHORT;
                    toast = Toast.makeText(getContext(), text, duration);
                } else if (device.getPosition() == 100) {
                    CharSequence text = getContext().getString(R.string.toast_shutter_opening, device.getName());
                    int duration = Toast.LENGTH_SHORT;
                    toast = Toast.makeText(getContext(), text, duration);
                } else {
                    CharSequence text = getContext().getString(R.string.toast_shutter, device.getName(), device.getPosition());
                    int duration = Toast.LENGTH_SHORT;
                    toast = Toast.makeText(getContext(), text, duration);
                }
                toast.show();
            }
        });
        // Buttons
        Button butDown = (Button) findViewById(R.id.button_down);
        Button butDownPulse = (Button) findViewById(R.id.button_down_pulse);
        Button butUp = (Button) findViewById(R.id.button_up);
        Button butUpPulse = (Button) findViewById(R.id.button_up_pulse);
        Button butStop = (Button) findViewById(R.id.button_stop);

        butUp.setOnClickListener(this);
        butDown.setOnClickListener(this);
        // Pulse and stop buttons the device can't use are hidden and get no listener, so onClick
        // only sees their ids on capable devices.
        if(device.isPulseCapable()){
            butUpPulse.setOnClickListener(this);
            butDownPulse.setOnClickListener(this);
        } else {
            butUpPulse.setVisibility(View.GONE);
            butDownPulse.setVisibility(View.GONE);
        }
        if(device.isStopCapable()){
            butStop.setOnClickListener(this);
        } else {
            butStop.setVisibility(View.GONE);
        }

        // Observers
        device.addObserver(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here re-attaches the observer after onStop removed it, so a dialog that is
        // shown again keeps receiving device updates.
        device.addObserver(this);
    }

    @Override
    protected void onStop() {
        // The observer is removed before super.onStop, so notifications stop once the dialog is no
        // longer visible.
        device.deleteObserver(this);
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by view id. An id that matches none of the branches is ignored.
        if(v.getId() ==  R.id.button_down ) {
            device.setPositionFromUI(0);
            CharSequence text = getContext().getString(R.string.toast_shutter_closing, device.getName());
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getContext(), text, duration);
            toast.show();
        } else if(v.getId() ==  R.id.button_down_pulse ) {
            // 2: pulse down
            device.doPulseFromUI(2);
        } else if(v.getId() ==  R.id.button_up ) {
            device.setPositionFromUI(100);
            CharSequence text = getContext().getString(R.string.toast_shutter_opening, device.getName());
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getContext(), text, duration);
            toast.show();
        } else if(v.getId() ==  R.id.button_up_pulse ) {
            // 1: pulse up
            device.doPulseFromUI(1);
        } else if(v.getId() ==  R.id.button_stop ) {
            // Stop sends no position. The bar moves only when a later device notification triggers
            // updateValues.
            device.doStopFromUI();
            CharSequence text = getContext().getString(R.string.toast_shutter_stopping, device.getName());
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getContext(), text, duration);
            toast.show();
        }
    }

    /**
     * Handle message
     */
    protected void handleMessage(Message paramMessage) {
        IHUtils.logWarning(TAG, "Device Triggered Updating values");
        this.updateValues();
    }

    /**
     * Update values.
     */
    private void updateValues() {
        // The bar is looked up again instead of being kept in a field. If it is not found, nothing
        // changes; a null position is again shown as 0.
        SeekBar bar = (SeekBar) findViewById(R.id.dimmer_bar);
        if(bar != null) {
            bar.setProgress((device.getPosition() != null ? device.getPosition() : 0));
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only an empty message is posted. The bar is refreshed when the handler processes it, on
        // the handler's Looper thread rather than the caller's.
        Message msg = new Message();
        mUpdateHandler.sendMessage(msg);
    }
}
