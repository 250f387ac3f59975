/*
 * Shows the current, daily and total readings of one counter device and keeps them current while
 * the dialog is open. onCreate inflates the layout, finds the three text views, fills them once,
 * and then registers as an observer on the device. Each notification posts an empty message
 * through a weakly held handler, so updateValues runs on the thread that built the dialog.
 * onDismiss unregisters the observer.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.BaseDialog;
import com.galnono.common.devices.DevCounter;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * 
 * Counter dialog
 *
 */
public class CounterDialog extends BaseDialog implements DialogInterface.OnDismissListener, Observer {

	private DevCounter device = null;
	private static final String TAG = "IH_CounterDialog";

    private static class DlgUpdateHandler extends Handler {
        /**
         * A weak reference lets a dismissed dialog be collected even while messages are still
         * queued; those messages are then ignored.
         */
        private final WeakReference<CounterDialog> mDlg;

        DlgUpdateHandler(CounterDialog dlg) {
            mDlg = new WeakReference<>(dlg);
        }

        @Override
        public void handleMessage(Message msg) {
            CounterDialog dlg = mDlg.get();
            if (dlg != null) {
                dlg.handleMessage(msg);
            }
        }
    }

    private DlgUpdateHandler mUpdateHandler;

	/**
	 * These are assigned only in onCreate, so updateValues must not run before onCreate has
	 * finished.
	 */
	private TextView tvCurrent, tvDaily, tvTotal;
	
	public CounterDialog(IHDevActivity activity, DevCounter counter) {
		super(activity);
		device = counter;
        mUpdateHandler = new DlgUpdateHandler(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		setIcon(device.getDefaultDeviceIcon());
		setCancelable(true);
		setTitle(device.getName());
		setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(AppResources.StringRes.menu_close), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		setOnDismissListener(this);

		LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ScrollView sv = (ScrollView) vi.inflate(	AppResources.LayoutRes.dialog_counter, null);

		int pad = (int) IHUtils.dpToPxByDensity(10, getContext());
		setView(sv, pad, 0, pad, 0);
		super.onCreate(savedInstanceState);
		
		
		// VIEW
		tvCurrent = (TextView) sv.findViewById(AppResources.IdRes.current);
		tvDaily = (TextView) sv.findViewById(AppResources.IdRes.daily);
		tvTotal = (TextView) sv.findViewById(AppResources.IdRes.total);
		
		// Fills the fields immediately, because the observer only reports later changes.
		updateValues();

		
        // Setup observation
		device.addObserver(this);
		
	}

	/**
	 * Shows "N/A" for any reading that is null; otherwise it shows the value followed by the unit
	 * text for that reading.
	 */
	private void updateValues() {

		// Current
		if (device.getCurrent() != null)
			tvCurrent.setText(String.valueOf(device.getCurrent().intValue())+" "+device.getUnit(16).getValue());
		else
			tvCurrent.setText("N/A");
		
		// Daily
		if (device.getToday() != null)
			tvDaily.setText(String.format("%06d", device.getToday().intValue())+" "+device.getUnit(17).getValue());
		else
			tvDaily.setText("N/A");
		
		// Total
		if (device.getTotal() != null)
			tvTotal.setText(device.getTotal()+" "+device.getUnit(18).getValue());
		else
			tvTotal.setText("N/A");
		
	}

	protected void handleMessage(Message msg) {
		IHUtils.logWarning(TAG, "Device Triggered Updating values");
        updateValues();
    }

	
	@Override
    public void update(Observable observable, Object data) {
		Message msg = new Message();
		mUpdateHandler.sendMessage(msg);
    }

	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Stops the device from posting refreshes to a dialog that is no longer shown.
		device.deleteObserver(this);
	}


}
