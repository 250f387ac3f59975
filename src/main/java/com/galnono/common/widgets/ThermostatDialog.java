/*
 * Shows a thermostat device's state in a dialog and sends the user's changes back to it. onCreate
 * inflates the layout, fills the mode, fan and energy spinners from the device's available
 * actions, hides the rows the device cannot use, shows the current values and registers the dialog
 * as an observer of the device. Device notifications arrive through update, which posts a message
 * to DlgUpdateHandler so that updateValues runs on the handler's thread. Dismissing the dialog
 * unregisters the observer. Spinner picks and the plus and minus buttons call the device's FromUI
 * setters, and tapping a set point opens ThermostatSetPointDialog for that index.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.BaseDialog;
import com.galnono.common.devices.DevThermostat;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

public class ThermostatDialog extends BaseDialog implements OnDismissListener, View.OnClickListener,
		OnItemSelectedListener, Observer {
	
	private static final String TAG = "IH_ThermostatDialog";
	/**
	 * Device shown and controlled. It may be null, in which case onCreate sets up no spinner
	 * lists, no button listeners and no observer.
	 */
	private DevThermostat device = null;
    /**
     * Created in the constructor, so its messages are handled on the looper of the thread that
     * built the dialog. It holds the dialog only weakly.
     */
    private DlgUpdateHandler mUpdateHandler;

    private TextView tvCurTemp;
    private TextView tvSetPoint1;
    private TextView tvSetPoint2;
    private Button butSP1Plus;
    private Button butSP1Minus;
    private Button butSP2Plus;
    private Button butSP2Minus;

	private Spinner modespinner = null;
	private Spinner fanspinner = null;
	private Spinner energyspinner = null;
    private IHDevActivity parentActivity;
    /**
     * Adapters hold the labels shown in the spinners. The fan and energy adapters stay null when
     * the device lacks that capability, which is why updateValues checks the capability before
     * using them.
     */
    private ArrayAdapter<CharSequence> adapterForMode;
    private ArrayAdapter<CharSequence> adapterForFan;
    private ArrayAdapter<CharSequence> adapterForEnergy;

	public ThermostatDialog(IHDevActivity activity, DevThermostat dev) {
		super(activity);
		device = dev;
        parentActivity = activity;
        mUpdateHandler = new DlgUpdateHandler(this);
	}

	/**
	 * Called when the dialog is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Title, close button, dismiss listener and content view are all set before
		// super.onCreate, so they are in place when the base dialog builds itself. The views are
		// then looked up in svResp, which is already inflated.
		setIcon(AppResources.DrawableRes.wid_thermostat);
		setCancelable(true);
		if (device != null) {
			this.setTitle(device.getName());
		}
		this.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources()
				.getString(AppResources.StringRes.menu_close),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		// Dismissing, whether by the close button or by cancelling, ends in onDismiss, which
		// detaches the dialog from the device.
		setOnDismissListener(this);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ScrollView svResp = (ScrollView) inflater.inflate(AppResources.LayoutRes.dialog_thermostat, null);
		// Padding of 10 dp is converted to pixels for the screen density and applied on three
		// sides; the bottom edge gets none.
		int pad = (int)IHUtils.dpToPxByDensity(10, getContext());
        int pad0 = (int)IHUtils.dpToPxByDensity(10, getContext());
		this.setView(svResp, pad0, pad, pad0, 0);
		super.onCreate(savedInstanceState);

        modespinner = (Spinner) svResp.findViewById(AppResources.IdRes.spinnerMode);
        fanspinner = (Spinner) svResp.findViewById(AppResources.IdRes.spinnerFan);
        energyspinner = (Spinner) svResp.findViewById(AppResources.IdRes.spinnerEnergy);

        tvCurTemp = (TextView) svResp.findViewById(AppResources.IdRes.curTemp);
        tvSetPoint1 = (TextView) svResp.findViewById(AppResources.IdRes.tvSetPoint1);
        tvSetPoint2 = (TextView) svResp.findViewById(AppResources.IdRes.tvSetPoint2);

        butSP1Plus = (Button) svResp.findViewById(AppResources.IdRes.butSP1Up);
        butSP1Minus = (Button) svResp.findViewById(AppResources.IdRes.butSP1Down);
        butSP2Plus = (Button) svResp.findViewById(AppResources.IdRes.butSP2Up);
        butSP2Minus = (Button) svResp.findViewById(AppResources.IdRes.butSP2Down);

        // Handle click on TV triggers dialog.
        tvSetPoint1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 edits the first set point and index 1 the second. The picker dialog
                // writes the chosen value to the device itself.
                ThermostatSetPointDialog dlg = new ThermostatSetPointDialog(parentActivity, device, 0);
                dlg.show();
            }
        });
        tvSetPoint2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThermostatSetPointDialog dlg = new ThermostatSetPointDialog(parentActivity, device, 1);
                dlg.show();
            }
        });

		if (device != null) {

            // Fill spinners with lists.
            adapterForMode = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_spinner_item);
            adapterForMode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Mode entries are labelled with getSmartName, while fan and energy entries use
            // getName. onItemSelected and updateValues match using the same kind of label, so each
            // pair must change together.
            for (CustomAction msg : device.getAvailableModes().values()) {
                adapterForMode.add(msg.getSmartName(activity));
            }
            modespinner.setAdapter(adapterForMode);
            modespinner.setOnItemSelectedListener(this);
            if (device.isFanCapable()) {
                adapterForFan = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_spinner_item);
                adapterForFan.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                for (CustomAction msg : device.getAvailableFan().values()) {
                    adapterForFan.add(msg.getName());
                }
                fanspinner.setAdapter(adapterForFan);
                fanspinner.setOnItemSelectedListener(this);
            }
            if (device.isEnergyCapable()) {
                adapterForEnergy = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_spinner_item);
                adapterForEnergy.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                for (CustomAction msg : device.getAvailableEnergy().values()) {
                    adapterForEnergy.add(msg.getName());
                }
                energyspinner.setAdapter(adapterForEnergy);
                energyspinner.setOnItemSelectedListener(this);
            }

            butSP1Plus.setOnClickListener(this);
            butSP1Minus.setOnClickListener(this);
            // The second set point's buttons get no listener when the device has only one set
            // point; their section is also hidden below.
            if (device.isDualSetPointsCapable()) {
                butSP2Plus.setOnClickListener(this);
                butSP2Minus.setOnClickListener(this);
            }

            // Remove undesired parts depending on available controls.
            if (!device.isModeCapable()) {
                TableRow tr0 = (TableRow) svResp.findViewById(AppResources.IdRes.tableRowMode);
                tr0.setVisibility(View.GONE);
            }
            if (!device.isFanCapable()) {
                TableRow tr1 = (TableRow) svResp.findViewById(AppResources.IdRes.tableRowFan);
                tr1.setVisibility(View.GONE);
            }
            if (!device.isEnergyCapable()) {
                TableRow tr2 = (TableRow) svResp.findViewById(AppResources.IdRes.tableRowEnergy);
                tr2.setVisibility(View.GONE);
            }
            if (!device.isDualSetPointsCapable()) {
                LinearLayout sp2 = (LinearLayout) svResp.findViewById(AppResources.IdRes.setPoint2);
                sp2.setVisibility(View.GONE);
            }

            // First display values.
			updateValues();
            // Registered after the first fill, so later device changes refresh the dialog through
            // update; onDismiss removes the registration again.
            device.addObserver(this);
		}
	}

	/**
	 * A selection is forwarded only when it differs from the device's current value, and a null
	 * current value always counts as different. This keeps selections that updateValues makes to
	 * mirror the device from being sent back as commands. The label at the chosen position is
	 * matched by name against the available actions, and the first match goes to the device; a
	 * label with no match sends nothing.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == modespinner) {
            if (device.getMode() == null || !device.getMode().getSmartName(activity).equals(modespinner.getAdapter().getItem(position))) {
                IHUtils.logDebug(TAG, "Changed modespinner " + position + " " + id);
                for (CustomAction msg : device.getAvailableModes().values()) {
                    if (msg.getSmartName(activity).equals(modespinner.getAdapter().getItem(position))) {
                        device.setModeFromUI(msg);
                        break;
                    }
                }
            }
        } else if (parent == fanspinner) {
            if (device.getFan() == null || !device.getFan().getName().equals(fanspinner.getAdapter().getItem(position))) {
                IHUtils.logDebug(TAG, "Changed fanspinner " + position + " " + id);
                for (CustomAction msg : device.getAvailableFan().values()) {
                    if (msg.getName().equals(fanspinner.getAdapter().getItem(position))) {
                        device.setFanFromUI(msg);
                        break;
                    }
                }
            }
        } else if (parent == energyspinner) {
            if (device.getEnergy() == null || !device.getEnergy().getName().equals(energyspinner.getAdapter().getItem(position))) {
                IHUtils.logDebug(TAG, "Changed energyspinner " + position + " " + id);
                for (CustomAction msg : device.getAvailableEnergy().values()) {
                    if (msg.getName().equals(energyspinner.getAdapter().getItem(position))) {
                        device.setEnergyFromUI(msg);
                        break;
                    }
                }
            }
        }
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
        // Nothing
    }

    /**
     * Fill controls with device values.
     */
    private void updateValues() {
        // Set points show one decimal unless the step is exactly 1. For example, a set point of
        // 21.0 shows as "21" with step 1 and as "21.0" with step 0.5. The current temperature
        // always keeps one decimal, and each label gets the text of unit 1 appended.
        String tFormat = "%.1f";
        if (device.getStep() != null && device.getStep() == 1) {
            tFormat = "%.0f";
        }

        if (device.getMode() != null) {
            // The spinner is positioned by looking up the label of the device's current action in
            // the adapter, using the same kind of label that filled it.
            modespinner.setSelection(adapterForMode.getPosition(device.getMode().getSmartName(activity)));
        }
        if (device.isFanCapable() && device.getFan() != null) {
            fanspinner.setSelection(adapterForFan.getPosition(device.getFan().getName()));
        }
        if (device.isEnergyCapable() && device.getEnergy() != null) {
            energyspinner.setSelection(adapterForEnergy.getPosition(device.getEnergy().getName()));
        }
        // Without a current temperature the field reads N/A. A missing set point leaves its
        // previous text in place.
        if (device.getCurTemp() != null) {
            tvCurTemp.setText(String.format("%.1f", device.getCurTemp()) + device.getUnit(1).getValue());
        } else {
            tvCurTemp.setText("N/A");
        }
        if (device.getSetPoint(0) != null) {
            tvSetPoint1.setText(String.format(tFormat, device.getSetPoint(0)) + device.getUnit(1).getValue());
        }
        if (device.isDualSetPointsCapable() && device.getSetPoint(1) != null) {
            tvSetPoint2.setText(String.format(tFormat, device.getSetPoint(1)) + device.getUnit(1).getValue());
        }
    }

    /**
     * Call back: update displayed values.
     *
     * @param message Message that triggered the call.
     */
    protected void handleMessage(Message message) {
        // Called by DlgUpdateHandler on the handler's thread; the message content is not used.
        IHUtils.logDebug(TAG, "Device Triggered Updating values");
        updateValues();
    }


    @Override
    public void update(Observable observable, Object data) {
        // Observable delivers callbacks on whichever thread notifies the device, so the refresh is
        // handed to mUpdateHandler instead of touching views here. The empty message only signals
        // that something changed.
        Message msgTemp = new Message();
        mUpdateHandler.sendMessage(msgTemp);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Removing the observer stops the device from holding this dialog after it closes.
        if (device != null) {
            device.deleteObserver(this);
        }
    }

    // Set point adjustment buttons handler.
    @Override
    public void onClick(View v) {
        // Each button maps to set point index 0 or 1 and to a direction; any other view is
        // ignored.
        if (v == butSP1Plus) {
            updateSetPoint(0, true);
        } else if (v == butSP1Minus) {
            updateSetPoint(0, false);
        } else if (v == butSP2Plus) {
            updateSetPoint(1, true);
        } else if (v == butSP2Minus) {
            updateSetPoint(1, false);
        }
    }

    /**
     * Moves a set point by one step and snaps the result to a multiple of the step. With step 0.5,
     * raising 20.3 gives 20.8, and ceil(41.6) = 42 gives 21.0; lowering gives 19.8, and
     * floor(39.6) = 39 gives 19.5. A value already on the grid moves by exactly one step. Nothing
     * happens when the set point or step is null, and a result outside the device's min and max is
     * dropped rather than clamped.
     */
    private void updateSetPoint(int index, boolean isIncTemp) {
        if (device != null) {
            Double currentTemp = device.getSetPoint(index);
            Double stepVal = device.getStep();
            if (currentTemp != null && stepVal != null) {
                Double newSetPoint;
                if (isIncTemp) {
                    // Increase temp.
                    double temp = currentTemp + stepVal;
                    newSetPoint = Math.ceil(temp / stepVal) * stepVal;
                } else {
                    // Decrease temp.
                    double temp = currentTemp - stepVal;
                    newSetPoint = Math.floor(temp / stepVal) * stepVal;
                }

                // Check that new value is within range.
                if (newSetPoint <= device.getMaxVal() && newSetPoint >= device.getMinVal()) {
                    // The display is not updated here; it refreshes only when the device notifies
                    // its observers.
                    device.setSetPointFromUI(index, newSetPoint);
                }
            }
        }
    }


    /**
     * Static handler to avoid memory leaks.
     */
    private static class DlgUpdateHandler extends Handler {

        /**
         * Weak, so a pending message does not keep a closed dialog alive. When the dialog has
         * already been collected, get returns null and the message is ignored.
         */
        private final WeakReference<ThermostatDialog> mDlg;

        DlgUpdateHandler(ThermostatDialog dialog) {
            mDlg = new WeakReference<ThermostatDialog>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {

            ThermostatDialog dlg = mDlg.get();

            if (dlg != null) {

                dlg.handleMessage(msg);
            }
        }
    }

}
