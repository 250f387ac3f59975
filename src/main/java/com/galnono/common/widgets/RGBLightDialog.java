/*
 * Shows a dialog for one RGB light with a colour wheel, a saturation bar, an optional brightness
 * bar and an optional white-level bar, and sends the user's choices to the device. onCreate
 * inflates the layout, hides the rows the device can't use, fills the controls from the device,
 * then attaches listeners and an observer. Each finished gesture calls changeColor or
 * changeBrightness, which push a value to the device and show a toast. Device notifications go
 * through a Handler to updateValues, which refreshes the controls unless the user is touching one;
 * onDismiss removes the observer.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.BaseDialog;
import com.galnono.common.common.IHSeekBar;
import com.galnono.common.devices.DevRGBLight;
import com.galnono.common.devices.interfaces.IDimmableDevice;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * Dialog for RGB lights.
 */
public class RGBLightDialog extends BaseDialog implements OnDismissListener, Observer {

    private static final String TAG = "IH_RGBLightDialog";

    private DevRGBLight device = null;
    private ColorPicker picker = null;
    private IHSeekBar brightnessBar = null;
    private IHSeekBar whiteBar = null;
    private SaturationBar satBar = null;

    /**
     * Relays device notifications to the dialog on the Looper of the thread that constructed it.
     * Because the dialog is held weakly, a dialog that has been collected simply drops any late
     * messages.
     */
    private static class DlgUpdateHandler extends Handler {
        private final WeakReference<RGBLightDialog> mDlg;

        DlgUpdateHandler(RGBLightDialog dlg) {
            mDlg = new WeakReference<>(dlg);
        }

        @Override public void handleMessage(Message msg) {
            RGBLightDialog dlg = mDlg.get();
            if(dlg != null)
                dlg.handleMessage(msg);
        }
    }
    private DlgUpdateHandler mUpdateHandler;

    /**
     * Constructor.
     *
     * @param activity     IHDevActivity owner
     * @param device       Light device.
     */
    public RGBLightDialog(IHDevActivity activity, DevRGBLight device) {
        super(activity);
        this.device = device;
        mUpdateHandler = new DlgUpdateHandler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Prepare the dialog
        setIcon(R.drawable.wid_light);
        // Back key and outside taps can't close the dialog. The Close button dismisses it, which
        // reaches onDismiss and unregisters the observer.
        setCancelable(false);
        setTitle(device.getName());
        setButton(BUTTON_NEGATIVE, activity.getResources().getString(R.string.menu_close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView sv = (ScrollView) inflater.inflate(R.layout.dialog_rgblight, null);
        // Ten density-independent pixels are converted to pixels for the left, top and right
        // padding; the bottom padding is zero.
        int px10 = (int) IHUtils.dpToPxByDensity(10, getContext());
        setView(sv, px10, px10, px10, 0);

        super.onCreate(savedInstanceState);
        // Rows are only hidden. The bars are still looked up below, and each use of them is
        // guarded on the device's capabilities.
        if(!(device instanceof IDimmableDevice)) sv.findViewById(R.id.dimline).setVisibility(View.GONE);
        if(!device.hasWhiteChannel()) sv.findViewById(R.id.whiteline).setVisibility(View.GONE);
        picker = (ColorPicker) sv.findViewById(R.id.picker);
        picker.setShowOldCenterColor(false);
        satBar = (SaturationBar) sv.findViewById(R.id.saturationbar);
        brightnessBar = (IHSeekBar) sv.findViewById(R.id.brightnessbar);
        whiteBar = (IHSeekBar) sv.findViewById(R.id.whitebar);
        picker.addSaturationBar(satBar);
        // Controls are filled before any listener is attached, so setting their first values can't
        // reach the command listeners.
        this.updateValues();
        this.setOnDismissListener(this);

        // Listeners
        picker.setOnColorSelectedListener(new ColorPicker.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) { changeColor(); }
        });
        // Brightness is sent only when the finger lifts. One drag gives one command and one toast,
        // not one per progress step.
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                RGBLightDialog.this.changeBrightness();
            }
        });
        // The white bar goes through changeColor because the white level travels in the top byte
        // of the colour value.
        whiteBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                RGBLightDialog.this.changeColor();
            }
        });
        // The saturation bar gets no selection callback here, so its ACTION_UP sends the colour.
        // Returning false leaves the event to the bar's own touch handling, so the bar still
        // moves.
        satBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getActionMasked();

                switch (action) {
                    case MotionEvent.ACTION_UP:
                        changeColor();
                        break;
                }

                return false;
            }
        });
        // Observers
        device.addObserver(this);
    }

    /**
     * Brightness changed: call UI
     */
    public void changeBrightness() {
        this.changeBrightness(brightnessBar.getProgress());
    }

    /**
     * Brightness changed: call UI
     */
    public void changeBrightness(int dimValue) {

        // Non-dimmable devices get neither a command nor a toast, and their brightness row is
        // hidden as well.
        if(device instanceof IDimmableDevice) {
            IHUtils.logDebug(TAG, "Changing brightness to " + dimValue);
            ((IDimmableDevice) device).setDimValueFromUI(dimValue);

            // Show "toast"
            CharSequence text = getContext().getString(R.string.toast_dimmer, device.getName(), dimValue);
            Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Color or white changed: call UI
     */
    private void changeColor() {
        // Keeps only the RGB bytes of the picker colour so that the top byte can be replaced
        // below.
        int color = picker.getColor() & 0xFFFFFF;

        if(device.hasWhiteChannel()) {
            // The white bar's 0–100 progress is scaled into the top byte. For example, 50 gives 50
            // * 255 / 100 = 127, so a picked red 0xFF0000 is sent as 0x7FFF0000.
            color |= (whiteBar.getProgress() * 255 / 100) << 24;
        } else {
            color |= 0xFF << 24; // set to opaque color
        }
        changeColor(color);
    }

    /**
     * Color or white changed: call UI
     */
    private void changeColor(int newColor) {
        IHUtils.logDebug(TAG, "Changing color to " + String.format("#%08X", (0xFFFFFFFF & newColor)));
        device.setColorValueFromUI(newColor);

        // Show "toast"
        CharSequence text = getContext().getString(R.string.toast_rgblight, device.getName());
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(getContext(), text, duration);
        toast.show();
    }

    /**
     * Update event from device. Ask for dialog update.
     */
    @Override
    public void update(Observable observable, Object data) {
        // Only an empty message is posted. The refresh runs when the handler processes it on its
        // own Looper thread, whichever thread called update.
        Message msg = new Message();
        mUpdateHandler.sendMessage(msg);
    }

    /**
     * Update values on dialog.
     */
    private void updateValues() {
        // A control counts as touched when the picker or the saturation bar reports a drag, or
        // when either seek bar reports a touch. Each control is null-checked first.
        boolean touched = ((picker != null && ColorPickerWithText.isUserDragging(picker)) || (satBar != null && ColorPickerWithText.isUserDragging(satBar)) || (whiteBar != null && whiteBar.isTouching()) || (brightnessBar != null && brightnessBar.isTouching()));

        // while the user is touching a control, don't refresh data.
        if (!touched) {

            if(device.getColor() != null && picker != null) {
                // The wheel always shows the colour as fully opaque, because the top byte carries
                // the white level rather than transparency.
                Integer color = (device.getColor() & 0xFFFFFF) | 0xFF000000;
                picker.setColor(color);
            }
            if(device.hasWhiteChannel() && whiteBar != null && device.getColor() != null) {
                // This reverses the scaling in changeColor using integer division. A top byte of
                // 127 gives 127 * 100 / 255 = 49, so a level sent as 50 reads back as 49.
                Integer level = ((device.getColor() & 0xFF000000) >>> 24) * 100 / 255;
                whiteBar.setProgress(level);
            }
            // The dim value is put on the bar unchanged, so it must already be on the bar's own
            // scale.
            if(device instanceof IDimmableDevice && ((IDimmableDevice) device).getDimValue() != null && brightnessBar != null) {
                brightnessBar.setProgress(((IDimmableDevice) device).getDimValue());
            }
        }
    }

    /**
     * Handle message
     */
    protected void handleMessage(Message paramMessage) {
        IHUtils.logDebug(TAG, "Device Triggered Updating values");
        this.updateValues();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Pairs with the addObserver call at the end of onCreate. Once the dialog is gone, device
        // notifications no longer reach it.
        device.deleteObserver(this);
    }
}
