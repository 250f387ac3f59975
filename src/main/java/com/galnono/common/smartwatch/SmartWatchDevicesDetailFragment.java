package com.galnono.common.smartwatch;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.license.LicenseManager;
import com.galnono.common.smartwatch.conf.Sw2AddDeviceDialog;
import com.galnono.common.smartwatch.conf.Sw2ListDevicesFragment;

/**
 * A fragment representing a single SwItem detail screen. This fragment is
 * either contained in a {@link SmartWatchDevicesListActivity} in two-pane mode
 * (on tablets) or a {@link SmartWatchDevicesDetailActivity} on handsets.
 */
public class SmartWatchDevicesDetailFragment extends Sw2ListDevicesFragment {
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";

	/**
	 * The smartwatch list this fragment is presenting.
	 */
	private Sw2List mItem;
	
	private static final String TAG = "IH_SmartWatchDevicesDetailFragment";

	private IHMain mIHm;
	
	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public SmartWatchDevicesDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIHm = ((IHApplication) getActivity()
				.getApplicationContext()).getMain();

	    // mItem is loaded only when the license check passes.
	    if (!LicenseManager.getInstance().isAlwaysAllowed()) {
	    	return;
	    }

		if (getArguments().containsKey(ARG_ITEM_ID)) {
			// Load the list specified by the fragment arguments.
			try {
				// The id is a position in mIHm.sw2lists; an out-of-range id, such as the -1
				// default, is caught and logged, and mItem stays null.
				mItem = mIHm.sw2lists.get(getArguments().getInt(ARG_ITEM_ID));
			} catch (Exception e) {
				IHUtils.logErrorWithThrowable(TAG, "Error getting smartwatch2 item", e);
			}
		}
		else {
			IHUtils.logError(TAG, "Error : no item id given");
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The adapter is set before the superclass step runs.
		setListAdapter();
		super.onActivityCreated(savedInstanceState);
		Button butAdd = (Button)getView().findViewById(AppResources.IdRes.add_device);
		butAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Sw2AddDeviceDialog myDialog = new Sw2AddDeviceDialog(getActivity(), new Sw2AddDeviceDialog.ISw2AddDeviceListener() {
					@Override
					public void onAddDevice(String deviceId) {
						// Appends to the selected list, refreshes the adapter and saves every list
						// at once; duplicate ids are not checked.
						mItem.devices.add(deviceId);
						adapter.notifyDataSetChanged();
						Sw2Utils.saveSw2Defs(mIHm);
					}
				});
				myDialog.show();
			}
		});
		TextView selectedGroups = (TextView)getView().findViewById(AppResources.IdRes.txt_list);
		// The header shows the name of the list being edited.
		selectedGroups.setText(mItem.name);
	}

	public void setListAdapter() {
		// Assigns the inherited adapter field used by the add-device handler above.
		adapter = new Sw2DeviceAdapter(getActivity(), AppResources.LayoutRes.smartwatch2_conf_devlist_item, mItem.devices);
		setListAdapter(adapter);
	}

}
