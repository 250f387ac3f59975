/*
 * Shows a non-cancelable dialog listing the devices of each IHMain group in an expandable list,
 * and hands the unique ID of the tapped device to an ISw2AddDeviceListener before closing. The
 * adapter reads groups and their devices from IHMain on every call instead of caching them, so
 * counts and rows follow the current state each time the list redraws. Each device row stores the
 * device's unique ID as its view tag. The click handler reads that tag back and resolves the
 * device through IHMain. Devices for which WidgetManager returns no smartwatch detail widget are
 * drawn grey and italic and are not selectable.
 */
package com.galnono.common.smartwatch.conf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.groups.IHGroup;
import com.galnono.common.widgets.WidgetManager;

import java.util.List;

public class Sw2AddDeviceDialog extends AlertDialog
{
	private static final String TAG = "Sw2AddDeviceDialog";

	/**
	 * Implemented by the caller. onAddDevice receives the picked device's unique ID, and only when
	 * that ID still resolves to a device.
	 */
	public interface ISw2AddDeviceListener
	{
		public void onAddDevice(String deviceID);
	}
	
	private ISw2AddDeviceListener listener;
	private IHMain mIHm;

	public Sw2AddDeviceDialog(Context context, ISw2AddDeviceListener listener)
	{
		super(context);
		
		this.listener = listener;
		
		// Casts the application context, so the running Application must be an IHApplication or
		// this throws ClassCastException.
		mIHm = ((IHApplication) context.getApplicationContext()).getIHMain(); // Get reference to IHMain object
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Back and outside touches do not close the dialog. It closes only through the Close
		// button or a successful pick.
		setCancelable(false);
		setTitle(getContext().getString(AppResources.StringRes.sw2_adddevice));
		setIcon(AppResources.DrawableRes.ic_add_circle_outline_black_48dp);
		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getResources().getString(AppResources.StringRes.menu_close),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

		// Title, icon, button and custom view are all set before super.onCreate, because
		// AlertDialog builds its content there. Until that call, findViewById below would not find
		// list_devices.
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(AppResources.LayoutRes.dialog_sw2_deviceadd, null);
		// A 10 dp side margin converted to pixels for the screen density. It is applied left and
		// right only, with no top or bottom padding.
		int margin = ((int) IHUtils.dpToPxByDensity((float) 10, getContext()));
		setView(layout, margin, 0, margin, 0);
		
		super.onCreate(savedInstanceState);

		// Set up expandable list adapter
		ExpandableListView elv = (ExpandableListView) findViewById(AppResources.IdRes.list_devices);
		elv.setAdapter(new ExpandListAdapter(getContext()));
		
		// Set up click listener
		elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
			{
				// The tag was set to dev.getUniqueId() in getChildView. toString() requires that
				// tag to be non-null.
				IHUtils.logDebug(TAG, "Selected child device " + v.getTag().toString());
				IHDevice dev = mIHm.findDeviceFromUniqueID(v.getTag().toString());
				// If the ID no longer resolves, for example because the device was removed after
				// the row was drawn, nothing is reported and the dialog stays open. Returning true
				// marks the click as handled in both cases.
				if (dev != null)
				{
					listener.onAddDevice(dev.getUniqueId());
					dismiss();
				}
				return true;
			}
		});
	}
	
	//--------------------------------------------------------------------------------------------------
	// 
	// Expandable Adapter Class
	//
	//--------------------------------------------------------------------------------------------------
	
	public class ExpandListAdapter extends BaseExpandableListAdapter
	{
		/**
		 * Resolved the same way as the dialog's own reference, from the application context passed
		 * in.
		 */
		private IHMain mIHm;
	    private Context context;
	    
	    public ExpandListAdapter(Context context) {
	        this.context = context;
	        mIHm = ((IHApplication) context.getApplicationContext()).getIHMain(); // Get reference to IHMain object
	    }

	    @Override
	    public Object getChild(int groupPosition, int childPosititon) {
	    	// Re-fetches the group list and that group's device list on each call. The positions
	    	// are plain list indexes, so they must agree with what getGroupCount and
	    	// getChildrenCount reported.
	    	List<IHDevice> l = mIHm.getGroups().get(groupPosition).getDevices(false);
	        return l.get(childPosititon);
	    }

	    @Override
	    public long getChildId(int groupPosition, int childPosition) {
	        // Child IDs are just the child's position within its group.
	        return childPosition;
	    }

	    @Override
	    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
	    	final IHDevice dev = (IHDevice) getChild(groupPosition, childPosition);
	    	
	        if (convertView == null) {
	            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            // The built-in simple_list_item_1 layout, whose only TextView is
	            // android.R.id.text1.
	            convertView = infalInflater.inflate(android.R.layout.simple_list_item_1, null);
	        }

	        TextView itemName = (TextView) convertView.findViewById(android.R.id.text1);
	        Class<?> detailView = WidgetManager.getSmartWatchDetailWidget(dev);
	        itemName.setText(dev.getName());
	        // Styling follows the same test as isChildSelectable. Rows that have a detail widget
	        // use the normal text colour, and the rest are grey italic to show they cannot be
	        // picked.
	        if (detailView != null)
	        {
	        	itemName.setTextColor(getContext().getResources().getColor(android.R.color.primary_text_dark));
	        	itemName.setTypeface(null, Typeface.NORMAL);
	        }
	        else
	        {
	        	itemName.setTextColor(getContext().getResources().getColor(android.R.color.darker_gray));
	        	itemName.setTypeface(null, Typeface.ITALIC);
	        }
	        // Puts the device icon on the left of the name.
	        itemName.setCompoundDrawablesWithIntrinsicBounds(dev.getDefaultDeviceIcon(), 0, 0, 0);
	        // This tag is what the dialog's child click listener reads to find the device.
	        itemName.setTag(dev.getUniqueId());

	        return convertView;
	    }

	    @Override
	    public int getChildrenCount(int groupPosition) {
	        return mIHm.getGroups().get(groupPosition).getDevices(false).size();
	    }

	    @Override
	    public Object getGroup(int groupPosition) {
	        return mIHm.getGroups().get(groupPosition);
	    }

	    @Override
	    public int getGroupCount() {
	        return mIHm.getGroups().size();
	    }

	    @Override
	    public long getGroupId(int groupPosition) {
	        return groupPosition;
	    }

	    @Override
	    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
	    	IHGroup grp = (IHGroup) getGroup(groupPosition);
	        if (convertView == null) {
	            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            // simple_expandable_list_item_2 also has a text2 view, which is left empty here.
	            convertView = infalInflater.inflate(android.R.layout.simple_expandable_list_item_2, null);
	        }

	        TextView name = (TextView) convertView.findViewById(android.R.id.text1);
	        // The count comes from another live fetch. For example, a group named "Hall" holding 3
	        // devices shows as "Hall (3 devices)".
	        name.setText(grp.getName() + " ("+ getChildrenCount(groupPosition) + " devices)");

	        return convertView;
	    }

	    @Override
	    public boolean hasStableIds() {
	        return true;
	    }

	    @Override
	    public boolean isChildSelectable(int groupPosition, int childPosition) {
	    	IHDevice dev = mIHm.getGroups().get(groupPosition).getDevices(false).get(childPosition);
	    	Class<?> detailView = WidgetManager.getSmartWatchDetailWidget(dev);
	        // A child is selectable only when WidgetManager has a smartwatch detail widget class
	        // for its device.
	        return (detailView != null);
	    }

	    @Override
	    public boolean areAllItemsEnabled()
	    {
	    	// Reports that not every row is enabled, which matches isChildSelectable rejecting
	    	// devices without a detail widget.
	    	return false;
	    }

	}
}
