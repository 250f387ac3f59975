/*
 * Shows a dialog listing security sensors, sorted so that sensors counted as active come first
 * and, within each group, the most recent trip comes first. onCreate sorts the caller's list,
 * copies it into an array, and binds that array to a list whose rows show name, icon, relative
 * last-trip time and a red background when active. After the list is built, the dialog registers
 * as an Observer on each sensor. Each notification posts an empty message to a handler, which
 * refreshes the rows through the adapter. onDismiss removes the observer from every device again.
 */
package com.galnono.common.widgets;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.BaseDialog;
import com.galnono.common.common.IHApplication;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.IHDevice;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * 
 * Dialog listing the associated security sensors
 *
 */
public class CompositeSecurityDialog extends BaseDialog implements
		DialogInterface.OnDismissListener, Observer {

	private ArrayList<IHDevice> devices = new ArrayList<IHDevice>();
	private static final String TAG = "IH_CompositeSecurityDialog";
	private ArrayAdapter adapter = null;
	/**
	 * When true, untripped sensors are treated as the active ones for sorting and red
	 * highlighting, because every check compares isTripped() != invertIcon.
	 */
	private boolean invertIcon = false;

    /**
     * Holds the dialog only weakly, so queued messages do not keep a closed dialog alive; a
     * message that arrives after the dialog is collected is dropped.
     */
    private static class DlgUpdateHandler extends Handler {
        private final WeakReference<CompositeSecurityDialog> mDlg;

        DlgUpdateHandler(CompositeSecurityDialog dlg) {
            mDlg = new WeakReference<>(dlg);
        }

        @Override
        public void handleMessage(Message msg) {
            CompositeSecurityDialog dlg = mDlg.get();
            if (dlg != null) {
                dlg.handleMessage(msg);
            }
        }
    }

    private DlgUpdateHandler mUpdateHandler;

	public CompositeSecurityDialog(IHDevActivity activity, ArrayList<IHDevice> devices, boolean ii) {
		super(activity);

		// The caller's list is kept rather than copied, so the sort in onCreate reorders the
		// caller's list in place.
		this.devices = devices;
		this.invertIcon = ii;

        // The handler is bound to the looper of the thread building the dialog, and observer
        // notifications are redelivered on that thread.
        mUpdateHandler = new DlgUpdateHandler(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setCancelable(false);
		setIcon(AppResources.DrawableRes.ic_iso_black_48dp);
		setTitle(AppResources.StringRes.menu_associateddevices);
		setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources()
				.getString(AppResources.StringRes.menu_close),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		ListView lv = new ListView(activity);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		lv.setLayoutParams(params);
		lv.setId(android.R.id.list);
		
		// Sort security devices using the following criteria, in order:
		// 		tripped security devices first, then ordered by date of trip 
		// 		descending.
		//		
		Collections.sort(devices, new Comparator<IHDevice>() {
			@Override
			public int compare(IHDevice lhs, IHDevice rhs) {
		    	int comp = 0;
		    	
		    	try {
			    	ASecuritySensor lhss = (ASecuritySensor) lhs;
			    	ASecuritySensor rhss = (ASecuritySensor) rhs;
			    	
			    	// Active state decides first; e.g. with invertIcon false, lhs tripped and rhs
			    	// not gives Boolean.valueOf(false).compareTo(true) = -1, so lhs sorts first.
			    	if ((lhss.isTripped() != invertIcon) != (rhss.isTripped() != invertIcon)) {
			    		comp = Boolean.valueOf((rhss.isTripped() != invertIcon)).compareTo(lhss.isTripped() != invertIcon);
			    	}
			    	else {
			    		// Among sensors in the same state, one with a last-trip date comes before
			    		// one without, and two without dates compare equal.
			    		if (lhss.getLastTrip() == null || rhss.getLastTrip() == null) {
			    			if (lhss.getLastTrip() != null)
			    				comp = -1;
			    			else if (rhss.getLastTrip() != null)
			    				comp =1;
			    			else
			    				comp = 0;
			    		}
			    		else {
			    			// The reversed argument order puts the newest trip first.
			    			comp = rhss.getLastTrip().compareTo(lhss.getLastTrip());
			    		}
			    	}
		    	} catch (Exception e) {
		    		// A device that is not an ASecuritySensor fails the cast above; the failure is
		    		// logged and the pair is left comparing equal.
		    		IHUtils.logWarningWithThrowable(TAG, "Could not compare SecurityDevices", e);
		    	}
		    	return comp;
			}
		});
		
		// The adapter and getView both index this array, which freezes the order from the sort;
		// later state changes refresh the rows but never re-sort them.
		final ASecuritySensor[] arrDevices = devices.toArray(new ASecuritySensor[devices.size()]);

		adapter = new ArrayAdapter<ASecuritySensor>(activity,
				AppResources.LayoutRes.devicelist_item,
				AppResources.IdRes.text1, arrDevices) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView text1 = (TextView) view
						.findViewById(AppResources.IdRes.text1);

				// Sets the name explicitly, replacing the text that ArrayAdapter's default binding
				// writes from toString().
				text1.setText(arrDevices[position].getName());

				ImageView icon = (ImageView) view
						.findViewById(AppResources.IdRes.icon);
				icon.setImageResource(arrDevices[position]
						.getDefaultDeviceIcon());
				
				// Update the 'last activated' line, 'unknown' when there is no last trip
				{
					TextView text2 = (TextView) view
							.findViewById(AppResources.IdRes.text2);
					Date dLast = arrDevices[position].getLastTrip();
					String sLast = getContext().getResources().getString(AppResources.StringRes.unknown);
					if (dLast != null) {
						// The time is shown relative to now at one-second resolution, switching to
						// an absolute date once it is more than a day old.
						sLast = DateUtils.getRelativeDateTimeString(getContext(), dLast.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					}
					
					text2.setText(getContext().getResources().getString(AppResources.StringRes.menu_last) + " " + sLast);
				}
				
				// 'red' color code for tripped sensors
				if (arrDevices[position].isTripped() != invertIcon) {
					view.setBackgroundColor(getContext().getResources().getColor(AppResources.ColorIds.red));
				}
				else {
					// Inactive rows need their background reset explicitly, because a recycled
					// convertView may still carry the red from an active row.
					view.setBackgroundColor(((IHApplication) activity
							.getApplicationContext()).getRequestHandler().mCurTheme.getItemBackgroundColor());
				}
				
				return view;
			}
		};
		lv.setAdapter(adapter);

		int pad = (int) IHUtils.dpToPxByDensity(10, getContext());
		setView(lv, pad, 0, pad, 0);
		super.onCreate(savedInstanceState);

		// Setup observation on all devices
		setOnDismissListener(this);
		// Only ASecuritySensor instances are observed, although onDismiss calls deleteObserver on
		// every device in the list.
		for (IHDevice iDevice : devices) {
			if (iDevice instanceof ASecuritySensor)
				iDevice.addObserver(this);
		}
	}
	
	
	@Override
    public void update(Observable observable, Object data) {
		// The message carries no data; any notification from any sensor triggers the same full
		// refresh.
		Message msg = new Message();
		mUpdateHandler.sendMessage(msg);
    }

	private void updateValues() {
		// Makes the list call getView again for the visible rows, which picks up new trip states
		// and times while keeping the row order.
		adapter.notifyDataSetChanged();
	}
	
	protected void handleMessage(Message msg) {
		IHUtils.logDebug(TAG, "Device Triggered Updating values");
	    updateValues();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Remove observation
		for (IHDevice iDevice : devices) {
			iDevice.deleteObserver(this);
		}
		
	}

}
