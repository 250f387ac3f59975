/*
 * Lets the user pick a widget type and add it to the dashboard page that the activity currently
 * shows. The dialog has three tabs. The generic and composite tabs list widget classes straight
 * from the widget manager. The device tab first shows an expandable list of groups and their
 * devices; clicking a device swaps in a second list of widget types for that device. Every item
 * click stores its position in selectedPosition and calls addSelectedWidget. That method uses the
 * current tab index to pick the matching adapter, adds the widget class to the page and dismisses
 * the dialog. The tabs must stay in the order generic, device, composite (indices 0, 1, 2) for
 * that lookup to pick the right adapter.
 */
package com.galnono.common.dashboards;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.AppResources.DrawableRes;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.common.AspectLockedFrameLayout;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.ReclickableTabHost;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.groups.IHGroup;
import com.galnono.common.widgets.IHDashWidget;
import com.galnono.common.widgets.WidgetManager;

import java.util.ArrayList;

/**
 * Modal chooser bound to one DashboardActivity and one dashboard id. Each add goes to whatever
 * page the activity reports as current at the moment of the click, not the page that was current
 * when the dialog was built.
 */
public class AddDashWidgetDialog        extends android.support.v7.app.AlertDialog
{
	private WidgetManager widgetManager;
	private IHMain main;
	private ReclickableTabHost tabHost;
	/**
	 * Index into the adapter of the current tab; -1 means nothing is chosen, and addSelectedWidget
	 * returns early on it. It is reset on every tab change, so an index picked on one tab is never
	 * applied to another tab's adapter.
	 */
	private int selectedPosition = -1;
	/**
	 * Unique id read from the tag of the clicked device row; only the device-tab branch of
	 * addSelectedWidget uses it.
	 */
	private String selectedDeviceId = null;
	private DashboardActivity activity = null;
	private String dashboardId; 

	/**
	 * Adapters are kept so addSelectedWidget can turn selectedPosition back into a widget class.
	 * deviceWidgetAdapter stays null until a device is clicked and is replaced on every device
	 * click.
	 */
	private DashWidgetAdapter deviceWidgetAdapter = null, genericWidgetAdapter = null, compositeWidgetAdapter = null;	
	
	/**
	 * Add Dashboard widget dialog.
	 * @param activity the DashboardActivity to hook up to.
	 * @param dashboardId A string identifying the dashboard to integrate the widget into.
	 */
	public AddDashWidgetDialog(DashboardActivity activity, String dashboardId) 
    {
		super(activity);
		this.activity = activity;
		this.dashboardId = dashboardId;
		// The cast requires the application object to be an IHApplication; any other application
		// class makes construction throw.
		this.main = ((IHApplication)activity.getApplicationContext()).getMain();
		widgetManager = WidgetManager.getWidgetManager(activity);
    }
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Back presses do not close the dialog; it closes through the Cancel button or after a
		// successful add.
		setCancelable(false);

		// Title, icon and button.
		setTitle(activity.getString(StringRes.dash_addwidget));
		setIcon(DrawableRes.ic_add_circle_outline_black_48dp);
		setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// A failure while dismissing is printed and not rethrown, so the click handler
				// itself never throws from here.
				try { dialog.dismiss(); } catch (Exception e) { e.printStackTrace(); }
			}
		});
		
		// Count open popups.
		setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Show increments and dismiss decrements, keeping the activity's open-popup
				// counter in step with this dialog's lifetime.
				activity.incrementPopups();
			}
		});
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				activity.decrementPopups();
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				activity.decrementPopups();
			}
		});
		
		// Init layout.
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewHierarchy = layoutInflater.inflate(LayoutRes.dialog_dashwidgetchooser, null);
		// setView must run before super.onCreate, because AlertDialog installs its content there;
		// the findViewById calls below only find views after that call.
		setView(viewHierarchy);
		super.onCreate(savedInstanceState);
		
		// Tab set up.
		tabHost = (ReclickableTabHost)findViewById(android.R.id.tabhost);
        // A TabHost found by id must be set up before any tab is added to it.
        tabHost.setup();
        
        // Tab0: Generic widget list.
        tabHost.setCurrentTab(0);
        
		// The order of these three addTab calls fixes the indices 0, 1 and 2 that
		// addSelectedWidget switches on.
		TabHost.TabSpec spec1 = tabHost.newTabSpec("Tab1");
		spec1.setIndicator(this.getContext().getString(StringRes.tab_generic));
		spec1.setContent(IdRes.tab_genericwidget);
		tabHost.addTab(spec1);
		
		TabHost.TabSpec spec2 = tabHost.newTabSpec("Tab2");
		spec2.setIndicator(this.getContext().getString(StringRes.tab_device));
		spec2.setContent(IdRes.tab_devicewidget);
		tabHost.addTab(spec2);
		
		TabHost.TabSpec spec3 = tabHost.newTabSpec("Tab3");
		spec3.setIndicator(this.getContext().getString(StringRes.tab_composite));
		spec3.setContent(IdRes.tab_compositewidget);
		tabHost.addTab(spec3);
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Any tab switch drops the pending selection and puts the device tab back on its
				// first stage: the device list is shown and the widget list is hidden.
				selectedPosition = -1;
				View vl = findViewById(IdRes.devselect_layout);
				if(vl != null) vl.setVisibility(View.VISIBLE);
				vl = findViewById(IdRes.frame_selwid);
				if(vl != null) vl.setVisibility(View.GONE);				
			}			
		});
		
		// Runs when the user taps the tab that is already shown. On the device tab this returns
		// from a device's widget list to the device list.
		tabHost.setOnReClickListener(new ReclickableTabHost.OnReClickListener() {
			@Override
			public void onReClick(String tabId) {
				if(tabId != null) {
					if(tabId.equalsIgnoreCase("Tab2")) {
						// Select device.
						View vl = findViewById(IdRes.devselect_layout);
						if(vl != null) vl.setVisibility(View.VISIBLE);
						vl = findViewById(IdRes.frame_selwid);
						if(vl != null) vl.setVisibility(View.GONE);
					}
				}
			}			
		});

		// Init content of list for generic widgets
		final ListView lvGeneric = (ListView) findViewById(IdRes.listView_generic);
		// Generic widget types are used exactly as the manager returns them, whereas the device
		// and composite lists go through main.filterWidgets.
		genericWidgetAdapter = new DashWidgetAdapter(getContext(), widgetManager.getGenericDashWidgets());
		lvGeneric.setAdapter(genericWidgetAdapter); 		
		lvGeneric.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	            // A single tap adds the widget right away; there is no separate confirm step.
	            selectedPosition = arg2;
	            addSelectedWidget();
			}			
		});
		
		// Init content of list for device widgets
		final ExpandableListView llDevices = (ExpandableListView) findViewById(IdRes.list_devices);
		// The adapter takes its own copy of the group list from main when it is created.
		DeviceGroupAdapter lvDeviceAdapter = new DeviceGroupAdapter(getContext());
		llDevices.setAdapter(lvDeviceAdapter); 		
		llDevices.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView listView, View view, int groupPosition, int childPosition, long id) {
				// Extract info.
				IHUtils.logDebug("IH_AddDashWidgetDialog", "Clicked on child " + (view.getTag().toString()));
				// The tag is the device unique id set in getChildView, or "X" for a row without a
				// device. If findDeviceFromUniqueID returns null, the dialog stays on the device
				// list.
				selectedDeviceId = view.getTag().toString();
				IHDevice selectedDevice = main.findDeviceFromUniqueID(view.getTag().toString());
				if(selectedDevice != null) {
					// Shift view to next stage.
					findViewById(IdRes.devselect_layout).setVisibility(View.GONE);
					findViewById(IdRes.frame_selwid).setVisibility(View.VISIBLE);
					
					((TextView)findViewById(IdRes.txt_devicename)).setText(activity.getString(StringRes.msg_dashdevicewidget, selectedDevice.getName()));
					
					final ListView llDashWidgets = (ListView) findViewById(IdRes.listView_devicewidgets);
					ArrayList<Class<?>> possibleDeviceWidgets = widgetManager.getPossibleDashWidgetsForDevice(selectedDevice);
					// This list is filtered the same way as in getChildView, so the count printed
					// on the device row equals the number of entries listed here.
					possibleDeviceWidgets = main.filterWidgets(possibleDeviceWidgets);
					// A fresh adapter is built on every device click and replaces the one
					// addSelectedWidget will read.
					deviceWidgetAdapter = new DashWidgetAdapter(getContext(), possibleDeviceWidgets);
					llDashWidgets.setAdapter(deviceWidgetAdapter); 	
					llDashWidgets.setOnItemClickListener(new ListView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
							IHUtils.logDebug("IH_AddDashWidgetDialog", "Selected widgettype " + arg2);
				            selectedPosition = arg2;
				            addSelectedWidget();							
						}			
					});
				}
				
				// Returning true marks the child click as handled.
				return true;
			}
		});

		// Init content of list for composite widgets
		final ListView lvComposite = (ListView) findViewById(IdRes.listView_composite);
		// Composite widget types are filtered through main before they are listed.
		compositeWidgetAdapter = new DashWidgetAdapter(getContext(), main.filterWidgets(widgetManager.getCompositeDashWidgets()));
		lvComposite.setAdapter(compositeWidgetAdapter); 		
		lvComposite.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				IHUtils.logDebug("IH_AddDashWidgetDialog", "Selected composite widget " + arg2);
	            selectedPosition = arg2;
	            addSelectedWidget();
			}			
		});		
	}
	
	/**
	 * Actually add selected widget to dashboard.
	 */
	private void addSelectedWidget()
	{
		DashPage page = activity.getCurrentPage();
		// Returns without doing anything if no item is selected, no page is current, or the tabs
		// are not set up yet.
		if(selectedPosition < 0 || page == null || tabHost == null) return;
		
		// The tab index decides which adapter selectedPosition belongs to. For example, a tap at
		// position 2 on the composite tab (index 2) adds the third class of
		// compositeWidgetAdapter.
		switch(tabHost.getCurrentTab()) {
		case 0:
			IHUtils.logDebug("IH_AddDashWidgetDialog", "Selected Generic widget " + genericWidgetAdapter.getWidgetClass(selectedPosition).getSimpleName());
			page.addWidget(dashboardId, genericWidgetAdapter.getWidgetClass(selectedPosition));
			try { this.dismiss(); } catch (Exception e) { e.printStackTrace(); }
			break;
			
		case 1:
			// Without a device id nothing is added and the dialog stays open.
			if(selectedDeviceId != null) {
				IHUtils.logDebug("IH_AddDashWidgetDialog", "Selected device widget " + deviceWidgetAdapter.getWidgetClass(selectedPosition).getSimpleName());
				// The widget class is stored on the page together with the id of the device it
				// should show.
				page.addDeviceWidget(dashboardId, deviceWidgetAdapter.getWidgetClass(selectedPosition), selectedDeviceId);
				try { this.dismiss(); } catch (Exception e) { e.printStackTrace(); }
			}
			break;
			
		case 2:
			IHUtils.logDebug("IH_AddDashWidgetDialog", "Selected composite widget " + compositeWidgetAdapter.getWidgetClass(selectedPosition).getSimpleName());
			page.addWidget(dashboardId, compositeWidgetAdapter.getWidgetClass(selectedPosition));
			try { this.dismiss(); } catch (Exception e) { e.printStackTrace(); }
			break;
		}
	}
	
	/**
	 * List adapter for list of widget templates.
	 * Inflates each list view item from a template class.
	 * 
	 */
	public class DashWidgetAdapter 		extends BaseAdapter 
	{
		private ArrayList<Class<?>> widgetClasses;
		private Point screenSize = new Point();
		/**
		 * Maps each position to the row view currently showing it, so a tap on a demo widget can
		 * pass its row to performItemClick.
		 */
		private SparseArray<View> viewCache;
		
		public DashWidgetAdapter(Context context, ArrayList<Class<?>> widgetClasses) 
		{
			this.widgetClasses = widgetClasses;
			viewCache = new SparseArray<View>();
			
			// Get metrics.
			android.view.WindowManager wm = (android.view.WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			android.view.Display display = wm.getDefaultDisplay();
		    // The screen size is read once, when the adapter is built; every row height is a fixed
		    // fraction of this height.
		    display.getSize(screenSize);
		}
		
		public Class<?> getWidgetClass(int position) {
			return widgetClasses.get(position);
		}
		
		@Override
		public int getCount() 
		{
			return widgetClasses.size();
		}

		@Override
		public Object getItem(int arg0) 
		{
			// Widget classes are looked up through getWidgetClass; this method always returns
			// null.
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return 0;
		}
		
		@Override
		public View getView(final int position, View view, ViewGroup parent) 
		{
			final ListView listView = (ListView) parent; 
			// For fancy caching effects.
			if(view == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				view = inflater.inflate(LayoutRes.dashwidget_listitem, null);
			} else {
				// A recycled row is still cached under its old position. Removing that entry first
				// means one view is never mapped to two positions.
				int index = viewCache.indexOfValue(view);
				if(index >= 0) viewCache.removeAt(index);
			}

			// The row height is the screen height divided by 3.5 and rounded; for example, 1920 px
			// gives round(548.57) = 549 px.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) Math.round((screenSize.y / 3.5)));
			view.setLayoutParams(lp);
			viewCache.put(position, view);
			
			// Populate widget. First, clear layout.
			AspectLockedFrameLayout layout = (AspectLockedFrameLayout) view.findViewById(IdRes.alfl);
			// Clears the demo widget that a recycled row may still hold from its earlier position.
			layout.removeAllViews();
			
			Resources resources = activity.getResources();
			try {				
    			// Add "widget" as a view
    			int widgetLayoutId = (Integer) widgetClasses.get(position).getDeclaredField("WIDGET_LAYOUTRESOURCE").get(null);
    			
    			IHDashWidget widget = (IHDashWidget) activity.getLayoutInflater().inflate(widgetLayoutId, null);
    			// Puts the widget in demo mode, since this is only a preview of the widget type.
    			widget.setDemoMode(true);
   				// Taps on the preview are turned into an item click on this row, so the list's
   				// item listener also runs for them.
   				widget.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listView.performItemClick(viewCache.get(position), position, position);
					}
				});
    			
    			// The preview frame is kept at a 4:3 aspect ratio.
    			layout.setAspectRatio(1.3333);
    			layout.addView(widget);

    			// Fill in description
    			TextView desc = (TextView)view.findViewById(IdRes.text1);
				int resourceId = (Integer) widgetClasses.get(position).getDeclaredField("WIDGET_DESCRIPTION").get(null);
				// The description string is parsed as HTML before it is shown.
				desc.setText(Html.fromHtml(resources.getString(resourceId)));
				
			} catch (Exception e) {
				// Any reflection or cast failure is printed, and the row is returned with whatever
				// was filled in up to that point.
				e.printStackTrace();
			} 

			return view;
		}
	}
	
	/**
	 * Two-level list: the groups come from main, and each group's children are the devices from
	 * getDevices(false).
	 */
	public class DeviceGroupAdapter 		extends BaseExpandableListAdapter 
	{
		private ArrayList<IHGroup> groups = null;
		private IHMain main;
		private Context context;
		
		public DeviceGroupAdapter(Context context)
		{
			this.context = context;
			this.main = ((IHApplication)context.getApplicationContext()).getMain();
			// Copies the group list once, so changes to main's groups after the dialog is built do
			// not show here.
			this.groups = new ArrayList<>(main.getGroups());
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) 
		{
			IHDevice childObj = null;
			// Positions outside the list give null; getChildView then shows an untitled label with
			// a default icon.
			if(groupPosition >= 0 && groupPosition < groups.size()) {
				ArrayList<IHDevice> devices = groups.get(groupPosition).getDevices(false);
				if(childPosition >= 0 && childPosition < devices.size()) {
					childObj = devices.get(childPosition);
				}
			}
			return childObj;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) 
		{
			// Child and group ids are plain positions.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) 
		{
			// Fetch device.
			IHDevice device = (IHDevice) getChild(groupPosition, childPosition);
			String deviceLabel = (device != null) ? device.getName() : getContext().getString(android.R.string.untitled);
			int iconId = (device != null) ? device.getDefaultDeviceIcon() : DrawableRes.wid_outlet;
			
			if(view == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(android.R.layout.simple_list_item_1, null);
			}
			
			final TextView textView = ((TextView) view.findViewById(android.R.id.text1));
			textView.setTextColor(main.mCurTheme.getTextColor());
			
			// Counts the widget types that survive filtering for this device; onChildClick builds
			// its list the same way.
			ArrayList<Class<?>> possibleWidgetClasses = main.filterWidgets(widgetManager.getPossibleDashWidgetsForDevice(device));
			int numPossibleWidgets = possibleWidgetClasses.size();
			// The label reads, for example, "Lamp (no widget)", "Lamp (1 widget)" or "Lamp (3
			// widgets)".
			if(numPossibleWidgets <= 0) {
				textView.setText(deviceLabel + " (no widget)");
			} else {
				if(numPossibleWidgets == 1) {
					textView.setText(deviceLabel + " (" + numPossibleWidgets + " widget)");
				} else {
					textView.setText(deviceLabel + " (" + numPossibleWidgets + " widgets)");
				}
			}
			textView.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
			// onChildClick reads this tag back as the selected device id.
			textView.setTag((device != null) ? device.getUniqueId() : "X");
			
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) 
		{
			int numDevicesInGroup = 0;
			// A position at or past the end of the list logs an error and counts as zero devices.
			if(groupPosition < groups.size()) {
				IHGroup group = groups.get(groupPosition);
				ArrayList<IHDevice> devices = group.getDevices(false);
				numDevicesInGroup = devices.size();
			} else {
				IHUtils.logError("IH_AddDashWidgetDialog", "Could not find group index " + groupPosition + " / " + groups.size());
			}
			return numDevicesInGroup;
		}

		@Override
		public Object getGroup(int groupPosition) 
		{
			return (groupPosition >= 0 && groupPosition < groups.size()) ? groups.get(groupPosition) : null;
		}

		@Override
		public int getGroupCount() 
		{
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) 
		{
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) 
		{
			final IHGroup group = (IHGroup)getGroup(groupPosition);
			String groupName = (group == null) ? getContext().getString(android.R.string.untitled) : group.getName();
			
			if(view == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(android.R.layout.simple_expandable_list_item_2, null);
			}
			TextView textView = ((TextView) view.findViewById(android.R.id.text1));
			textView.setTextColor(main.mCurTheme.getTextColor());
			// The label shows the group name with its device count, for example "Hall (4
			// devices)".
			textView.setText(groupName + " (" + getChildrenCount(groupPosition) + " devices)");
						
			return view;
	}

		@Override
		public boolean hasStableIds() 
		{
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
