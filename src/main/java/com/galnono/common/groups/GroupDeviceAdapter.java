/*
 * Lists the devices of a group by handing each row to the widget manager of the given IHMain,
 * which builds the row view for the device at that position.
 */
package com.galnono.common.groups;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.galnono.common.common.IHMain;
import com.galnono.common.devices.IHDevice;

import java.util.ArrayList;

public class GroupDeviceAdapter extends ArrayAdapter<IHDevice> {
	
	Context context; 
	int resourceId;
	private ArrayList<IHDevice> devices;
    private IHMain main;

	public GroupDeviceAdapter(Context context, int resourceId, ArrayList<IHDevice> data, IHMain main) {
		super(context, resourceId, data);
		this.context = context;
		this.resourceId = resourceId;
		this.devices = data;
        this.main = main;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused; every call asks the widget manager for the row of the device
		// at this index.
		IHDevice cIhDev = devices.get(position);

        // The list widget is built by the widget manager.
        View curView = main.getWidgetManager(this.context).getListWidgetFromDevice(cIhDev);

        return curView;
	}
	
}
