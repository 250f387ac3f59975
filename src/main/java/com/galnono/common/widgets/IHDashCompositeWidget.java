/*
 * Base for dashboard widgets that use several devices and sensors, held in two lists that child
 * classes fill and that are emptied each time the view is attached. Focus callbacks tell the
 * connector of each listed device to raise or lower its focus count. A flag stops repeated gains
 * or losses from counting twice. The configuration menu adds three items: one that calls
 * configure(), one that edits the widget name through a dialog, and a toggle for the "showname"
 * parameter. The two parameter edits then save and reload the dashboard definitions.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

import com.galnono.common.AppResources.DrawableRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.IHUtils;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconCheckableItem;
import com.galnono.common.menu.IconItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic widget class for all CompositeWidget classes (widgets that handle several devices and sensors).
 */
public class IHDashCompositeWidget extends IHDashWidget {

	private static final String TAG = "IH_DashCompositeWidget";
	/**
	 * Keys in the widget parameter map; "name" and "showname" match the literal keys the menu
	 * items below write.
	 */
	protected static final String PARAM_LISTDEVS = "devs";
	protected static final String PARAM_LISTSENS = "sens";
	protected static final String PARAM_NAME = "name";
	protected static final String PARAM_SHOWNAME = "showname";
	
	protected String mName = "Composite";
	
	/**
	 * Only this list drives the connector focus counts; the sensor list is not used by focus
	 * handling.
	 */
	protected ArrayList<IHDevice> mDevices = new ArrayList<>();
	protected ArrayList<IHDevice> mSensors = new ArrayList<>();
	
	/**
	 * True while this widget's focus is counted on the connectors of mDevices, so each counted
	 * gain is undone by at most one loss.
	 */
	private boolean focusGetNotified = false;
	
	public IHDashCompositeWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void updateWidget() {
		/* Method to be overriden in child classes. */
	}
	
	/**
	 * A widget moved in edit mode is attached again; the child classes then read their devices
	 * afresh, into empty lists.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// If the lists were not emptied, a reattached widget would append its devices again, and a
		// duplicated device would raise its connector's count twice per focus gain.
		mDevices.clear();
		mSensors.clear();
	}
	
	@Override
	public void onWidFocusGet() {
		super.onWidFocusGet();
		// With an empty list the flag stays false, so the next loss changes nothing, and devices
		// added later are counted only at the next gain.
		if(mDevices != null && mDevices.size() > 0 && !focusGetNotified) {
			focusGetNotified = true;
			for(IHDevice dev : mDevices) {
				dev.getConnector().increaseFocusCount();
			}			
		}
	}
	
	@Override
	public void onWidFocusLost() {
		super.onWidFocusLost();
		if (mDevices != null && mDevices.size() > 0 && focusGetNotified) {
			focusGetNotified = false;
			for(IHDevice dev : mDevices) {
				dev.getConnector().decreaseFocusCount();
			}
		}
	}
	
	@Override
	public List<DialogItem> getConfigurationMenuItems() {
		List<DialogItem> configurationItems = super.getConfigurationMenuItems();
		configurationItems.add(new IconItem() {
			@Override
			public String getName(Context context) {
				return context.getString(StringRes.menu_associateddevices);
			}
			@Override
			public boolean onClick(IHDevActivity activity, View invoker) {
				// configure() does nothing here; child classes supply the dialog.
				IHDashCompositeWidget.this.configure();
				return true;
			}
			@Override
			public int getIconResource() { return android.R.drawable.ic_menu_more; }
		});
		configurationItems.add(new IconItem() {
			@Override
			public String getName(Context context) {
				return context.getString(StringRes.menu_setcustomname);
			}
			@Override
			public boolean onClick(IHDevActivity activity, View invoker) {
				// The dialog is seeded with the current name.
				final CustomNameDialog dialog = new CustomNameDialog(activity, mName);
				IHUtils.logDebug(TAG, "mName = " + mName);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						CustomNameDialog cdialog = (CustomNameDialog)dialog;
						// The new name is written when the dialog is dismissed; saving and
						// reloading the definitions makes it take effect.
						setDashWidgetParam("name", cdialog.getNewName());
						saveAndReloadDashDefs();
					}
				});
				dialog.show();
				return true;
			}
			@Override
			public int getIconResource() { return android.R.drawable.ic_menu_edit; }
		});
		configurationItems.add(new IconCheckableItem() {
			@Override
			public String getName(Context context) {
				return context.getString(StringRes.menu_showname);
			}
			@Override
			public boolean onClick(IHDevActivity activity, View invoker) {
				// Inverts the current state: if the name is shown (no "showname" value yet counts
				// as shown), "false" is written.
				setDashWidgetParam("showname", isChecked(activity, invoker)?"false":"true");
				saveAndReloadDashDefs();
				return true;
			}
			@Override
			public boolean isChecked(Context context, View invoker) {
				// The name is shown unless the widget definition explicitly disables it.
				DashWidgetDef def = getDashWidgetDef();
				if (def != null) {
					String showName = def.params.get("showname");
					// Only the exact string "false" hides the name; "False", "no" or any other
					// value counts as shown.
					if (showName != null && showName.equals("false")) {
						return false;
					} else {
						return true;
					}
				} else {
					return true;
				}					
			}
			@Override
			public int getIconResource() { return DrawableRes.ic_visibility_black_48dp; }
		});
		return configurationItems;
	}
	
	/**
	 * Overriden in child classes to offer the configuration option.
	 */
	public void configure() {
		// Do nothing.
	}

}
