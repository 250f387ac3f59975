/*
 * Displays a reorderable list of device unique IDs using the DragSortListView library, and saves
 * the smartwatch definitions after every move or removal. onCreateView inflates the layout, finds
 * the DragSortListView and builds a DragSortController from the public configuration fields. That
 * controller serves as both the float-view manager and the touch listener. onActivityCreated
 * resolves IHMain and attaches the drop and remove listeners. Each listener edits the shared
 * `adapter` and then calls Sw2Utils.saveSw2Defs(mIHm), so `adapter` must be assigned before any
 * drag or removal finishes. Sw2DeviceAdapter turns each stored ID into a device name and icon.
 */
package com.galnono.common.smartwatch.conf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.Sw2Utils;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

public class Sw2ListDevicesFragment extends ListFragment
{
	/**
	 * Subclasses can override this to supply another fragment layout. That layout must contain a
	 * DragSortListView with the id android.R.id.list.
	 */
	protected int getLayout()
	{
		return AppResources.LayoutRes.smartwatch2_conf_dslv_fragment_main;
	}
	
	/**
	 * Subclasses can override this to supply another row layout, which must contain the `text`
	 * view and may contain an `icon` view.
	 */
	protected int getItemLayout()
	{
		return AppResources.LayoutRes.smartwatch2_conf_devlist_item;
	}
	
	/**
	 * These settings are read only in buildController and onCreateView, so changing them has an
	 * effect only before the view is created. Their values are passed to the library unchanged.
	 */
	public int dragStartMode = 0;
	public boolean removeEnabled = false;
	public int removeMode = 1;
	public boolean sortEnabled = true;
	public boolean dragEnabled = true;

	private DragSortListView mDslv;
	private DragSortController mController;

	public DragSortController getController()
	{
		return mController;
	}
	
	/**
	 * Binds the drag handle and click-to-remove view IDs from the row layout, then copies the
	 * public settings into a new controller.
	 */
	public DragSortController buildController(DragSortListView dslv)
	{
		DragSortController controller = new DragSortController(dslv);
		controller.setDragHandleId(AppResources.IdRes.drag_handle);
		controller.setClickRemoveId(AppResources.IdRes.click_remove);
		controller.setRemoveEnabled(removeEnabled);
		controller.setSortEnabled(sortEnabled);
		controller.setDragInitMode(dragStartMode);
		controller.setRemoveMode(removeMode);
		return controller;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The list is looked up as android.R.id.list, which is also the ID ListFragment's
		// getListView expects.
		View v = inflater.inflate(getLayout(), container, false);
		mDslv = (DragSortListView) v.findViewById(android.R.id.list);
		mController = buildController(mDslv);
		// The same controller draws the floating row and interprets touches, so both must be set
		// for dragging to work.
		mDslv.setFloatViewManager(mController);
		mDslv.setOnTouchListener(mController);
		mDslv.setDragEnabled(dragEnabled); // Drag enabled by default
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		mIHm = ((IHApplication) getActivity().getApplicationContext()).getIHMain(); // Get IHMain reference
		
		// Fetches the same view through ListFragment so the listeners attach to the list the
		// fragment manages.
		mDslv = (DragSortListView) getListView();
		mDslv.setDropListener(onDrop);
		mDslv.setRemoveListener(onRemove);
		
		final ListView listView = getListView();

		// ListView Item Click Listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@SuppressLint("DefaultLocale")
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				}

			}); 
		
		// Both item listeners do nothing. Returning false leaves the long press unconsumed.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@SuppressLint("DefaultLocale")
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				return false;
			}
		});

	}
	
	/**
	 * Assigned in onActivityCreated and used by the drop and remove listeners when saving.
	 */
	private IHMain mIHm;
	
	/**
	 * An array adapter over device unique IDs. `items` is the same list the ArrayAdapter edits, so
	 * items.get(position) reflects moves and removals.
	 */
	public class Sw2DeviceAdapter extends ArrayAdapter<String>
	{

		Context context;
		int resource;
		String response;
		private ArrayList<String> items;
		private IHMain mIHm;

		public Sw2DeviceAdapter(Context context, int textViewResourceId, ArrayList<String> objects)
		{
			super(context, textViewResourceId, objects);
			this.context = context;
			resource = textViewResourceId;
			items = objects;
			mIHm = ((IHApplication) getContext().getApplicationContext()).getIHMain(); // Get IHMain reference
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Get device corresponding to the unique ID
			IHDevice dev = mIHm.findDeviceFromUniqueID(items.get(position));
			
			if (convertView == null)
			{
				convertView = getActivity().getLayoutInflater().inflate(resource, null);
			}

			TextView tv = ((TextView) convertView.findViewById(AppResources.IdRes.text));
			ImageView iv = ((ImageView) convertView.findViewById(AppResources.IdRes.icon));

			if (dev != null)
			{
				tv.setText(dev.getName());
				// The icon view is optional in the row layout, hence the null checks.
				if (iv != null) iv.setImageResource(dev.getDefaultDeviceIcon());
			}
			else
			{
				tv.setText(getString(android.R.string.unknownName));
				if (iv != null) iv.setImageResource(AppResources.DrawableRes.wid_outlet);
			}
			return convertView;
		}
	}

	//---------------------------------------------------------------------------------------------------------
	// Drag & Remove
	//---------------------------------------------------------------------------------------------------------

	protected Sw2DeviceAdapter adapter;
	
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener()
	{
		@Override
		public void drop(int from, int to)
		{
			// Dropping a row where it started changes nothing and skips the save. For example,
			// drop(0, 2) on [A, B, C] removes A to give [B, C], then inserts it at index 2 to give
			// [B, C, A].
			if (from != to)
			{
				String item = adapter.getItem(from);
				adapter.remove(item);
				adapter.insert(item, to);
				
				// Saves after every reorder so the stored order follows the list.
				Sw2Utils.saveSw2Defs(mIHm);
			}
		}
	};

	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener()
	{
		@Override
		public void remove(int which)
		{
			// Remove item
			adapter.remove(adapter.getItem(which));
			// Saves after every removal.
			Sw2Utils.saveSw2Defs(mIHm);
		}
	};

}
