/*
 * Shows a dialog that builds its controls at runtime from the elements of a DevVirtual device and
 * keeps them in step with it. onCreate walks the elements once, grouping them into horizontal rows
 * by line number and making a button (type 1), a caption with a seek bar and value label (type 2)
 * or a caption with a value label (type 3), and records one random view id per element in viewIds.
 * updateValues later walks the same elements in the same order and uses the same index into
 * viewIds to find each view again. The dialog registers as an Observer of the device, and each
 * notification is posted through a weak-reference Handler to refresh the values; the observer is
 * removed on dismiss.
 */
package com.galnono.common.widgets;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.AppResources.DrawableRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.BaseDialog;
import com.galnono.common.devices.DevVirtual;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

public class VirtualDeviceDialog extends BaseDialog implements DialogInterface.OnDismissListener, Observer {
	private final static String TAG = "IH_VirtualDeviceDialog";

	private DevVirtual devVirtual = null;
    /**
     * One id per device element, in element order, including buttons whose id is never set on a
     * view; updateValues depends on this order matching getElements.
     */
    private ArrayList<Integer> viewIds = new ArrayList<Integer>();
    /**
     * Kept so updateValues can look up the seek bars and labels by id after onCreate.
     */
    private ScrollView scroller = null;
    /**
     * Line number of the previous element, starting at -1, which tells onCreate when to close the
     * current row and start a new one.
     */
    int tmp_line = -1;
	
    /**
     * Created in the constructor, so its messages run on the looper of the thread that built the
     * dialog.
     */
    private DlgUpdateHandler mUpdateHandler;
	
	/**
	 * 
	 * Create Virtual Device Dialog
	 * @param activity Activity
	 * @param dev Device record
	 */
	public VirtualDeviceDialog(IHDevActivity activity, DevVirtual dev) {
		super(activity);
		devVirtual = dev;
        mUpdateHandler = new DlgUpdateHandler(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setCancelable(false);
		setTitle(devVirtual.getName());
		setIcon(DrawableRes.wid_cube);
		
		// create the layouts
		scroller = new ScrollView(activity);
		scroller.setPadding(5, 5, 5, 5);
		LinearLayout panel = new LinearLayout(activity);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setGravity(Gravity.CENTER);
		scroller.addView(panel);
		// First row; if the first element's line is not -1, this row is added empty when that
		// element opens a new one.
		LinearLayout line = new LinearLayout(activity);
		line.setOrientation(LinearLayout.HORIZONTAL);
		line.setGravity(Gravity.CENTER);

		Random randomGenerator = new Random();

		for (final DevVirtual.VirtualElement key : devVirtual.getElements()) {
            // nextInt(99999) gives 0 to 99998, so the id falls between 28 and 100026; it is stored
            // even when no view uses it, so the indexes still line up.
            int randomInt = randomGenerator.nextInt(99999) + 28; // View id for later lookup
            viewIds.add(randomInt);

            if (key.getLine() != tmp_line) {  
                panel.addView(line);
                line = new LinearLayout(activity);
                line.setOrientation(LinearLayout.HORIZONTAL);
                line.setGravity(Gravity.CENTER);
            }

            if (key.getType() == 1) {
                Button btn = new Button(activity);
                btn.setText(key.getCaption());
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clicking sends a CustomAction built from the element's id and caption to
                        // the device and shows the caption in a toast.
                        CustomAction act = new CustomAction(key.getId(), key.getCaption());
                        devVirtual.setStatusFromUI(act);
                        Toast.makeText(activity.getApplicationContext(), "Button : "+key.getCaption(), Toast.LENGTH_LONG).show();
                    }
                });
                line.addView(btn);
            }
            else if (key.getType() == 2) {
                TextView lbl = new TextView(activity);
                lbl.setText(key.getCaption());
                lbl.setTextSize(TypedValue.COMPLEX_UNIT_PT, 9f);
                line.addView(lbl);
                final SeekBar sb = new SeekBar(activity);
                // The seek bar gets the element's id so updateValues can set its progress from the
                // device value.
                sb.setId(randomInt);   
                sb.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                line.addView(sb);
                final TextView lbl2 = new TextView(activity);
                lbl2.setText(key.getValue());
                line.addView(lbl2);

                sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sb, int arg1, boolean arg2) {}
                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                        // The device is told only when the user lifts the finger, not on each
                        // progress step, and the label shows the final progress.
                        lbl2.setText(String.valueOf(sb.getProgress()));
                        devVirtual.setDimValueFromUI(key.getName(), sb.getProgress());
                    }
                });
            }
            else if (key.getType() == 3) {
                TextView lbl1 = new TextView(activity);
                lbl1.setText(key.getCaption());
                lbl1.setTextSize(TypedValue.COMPLEX_UNIT_PT, 9f);
                lbl1.setPadding(0, 0, 10, 0);
                line.addView(lbl1);
                TextView lbl2 = new TextView(activity);
                // Only the value label gets the id, so updateValues writes the device value here
                // and not into the caption.
                lbl2.setId(randomInt);  
                lbl2.setTextSize(TypedValue.COMPLEX_UNIT_PT, 9f);
                line.addView(lbl2);
            }

            tmp_line = key.getLine();
		}
        // The last row is never closed inside the loop, so it is added here.
        panel.addView(line);
		
		setButton(DialogInterface.BUTTON_NEUTRAL, activity.getResources().getString(StringRes.menu_close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}); 

		int padd = (int) IHUtils.dpToPxByDensity(10.0f, getContext());
		setView(scroller, padd, 0, padd, 0);		
		
		super.onCreate(savedInstanceState);


		// Fills in the seek bars and labels once the views exist, before any change is reported.
		updateValues();		
		// Registered only after the views are built, so an update cannot arrive before the ids
		// resolve.
		devVirtual.addObserver(this);
		setOnDismissListener(this);
	}


    /**
     * Writes each element's current value into its view, pairing elements with viewIds by
     * position. A missing view is skipped, and a value that does not parse as an int leaves that
     * seek bar unchanged and logs a warning.
     */
    private void updateValues() {
        int idx = 0;
        for (final DevVirtual.VirtualElement key : devVirtual.getElements()) {

            if (key.getType() == 2) {
                View v = scroller.findViewById(viewIds.get(idx));
                if (v != null)
                    try {
                        ((android.widget.SeekBar) v).setProgress(Integer.parseInt(key.getValue()));
                    } catch (Exception e) {
                        IHUtils.logWarningWithThrowable(TAG, "Error parsing val", e);
                    }
            }

            else if (key.getType() == 3) {
                View v = scroller.findViewById(viewIds.get(idx));
                if (v != null)
                    ((android.widget.TextView) v).setText(key.getValue());
            }

            idx++;
        }
    }

    /**
     * Holds the dialog weakly so a message still queued after the dialog is gone does not keep it
     * in memory; such a message is dropped.
     */
    private static class DlgUpdateHandler extends Handler {
        private final WeakReference<VirtualDeviceDialog> mDlg;
        DlgUpdateHandler(VirtualDeviceDialog dlg) {
            mDlg = new WeakReference<VirtualDeviceDialog>(dlg);
        }

        @Override
        public void handleMessage(Message msg) {
            VirtualDeviceDialog dlg = mDlg.get();
            if (dlg != null)
                dlg.handleMessage(msg);
        }
    }

    protected void handleMessage(Message msg) {
        IHUtils.logDebug(TAG, "Device Triggered Updating values");

        updateValues();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Notifications can arrive on any thread, so an empty message is posted and the view
        // update runs on the handler's thread.
        Message msg = new Message();
        mUpdateHandler.sendMessage(msg);
    }

    @Override
    public void onDismiss(DialogInterface arg0) {
        // Without this, the device would keep this dialog as an observer and keep calling it after
        // it closes.
        devVirtual.deleteObserver(this);   // No more notifications received
    }
}
