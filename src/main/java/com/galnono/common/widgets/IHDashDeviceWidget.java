/*
 * Base for dashboard widgets bound to one device, looked up by the "devid" parameter through the
 * application's device manager. If the device is found and passes validateDevice, setDevice
 * registers the widget as its observer, stores a name and connector hint in the widget definition,
 * runs the one-time setup and notifies the connector if the widget already has focus. Otherwise
 * the widget is marked unavailable. Attaching reruns setup and update, and detaching removes the
 * observer. The menus offer details, custom actions, a custom name, a name-visibility toggle and
 * voice customization, each depending on the device.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.galnono.common.AppParameters;
import com.galnono.common.AppResources.DrawableRes;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.CustomAction;
import com.galnono.common.VoiceRecoManager;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHApplication;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.IVoiceControllable;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.DialogItemAdapter;
import com.galnono.common.menu.IconCheckableItem;
import com.galnono.common.menu.IconItem;
import com.galnono.common.menu.TextItem;
import com.galnono.common.persist.AnalyticsTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Generic widget class for all DeviceWidget classes (widgets where only one device can be configured).
 */
public abstract class IHDashDeviceWidget extends IHDashWidget implements ICustomDetailsHandler {

	/**
	 * Parameter key; only the exact value "false" hides the name label.
	 */
	private static final String PARAM_SHOWNAME = "showname";

	protected IHDevice mDevice;
	
	/**
	 * Becomes true once the name view exists and a device is bound; until then every setupWidget
	 * call runs the full setup again.
	 */
	protected boolean mSetupDone = false;
	
	/**
	 * True while this widget's focus is counted on the device connector, so repeated focus calls
	 * change the count once.
	 */
	private boolean focusGetNotified = false;
	
	public IHDashDeviceWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Load params and resolve the device referenced by the "devid" parameter.
	 */
	@Override
	public void initializeParams(HashMap<String, String> params, String dashType, String did) {
		super.initializeParams(params, dashType, did);
		// A null result or a rejected device leads to the unavailable state, which is passed the
		// requested id.
		mDevice = ((IHApplication)getContext().getApplicationContext()).getDeviceManager().findDeviceFromUniqueID(params.get("devid"));
		if (mDevice != null && validateDevice(mDevice)) {
			setDevice(mDevice);
		} else {
			unavailableWidget(StringRes.msg_dash_nodevice, params.get("devid"));
		}
	}
	
	public IHDevice getDevice() {
		return mDevice;
	}
	
	public void setDevice(IHDevice device) {
		mDevice = device;
		// The observer added here is removed in onDetachedFromWindow.
		mDevice.addObserver(this);
		
		DashWidgetDef dashDef = getDashWidgetDef();
		if (dashDef != null) {
			if (device != null) {
				// Hint has the form name (connector-instance), for example "Lamp (Box-home)"; the
				// dashboard is marked for saving only when the hint differs from the stored one.
				String hint = mDevice.getName()+" ("+mDevice.getConnector().getName()+"-"+mDevice.getConnector().getInstanceName()+")";
				if (!hint.equals(dashDef.cacheHint)) {
					DashboardActivity dhActivity = (DashboardActivity)activity;
					dashDef.cacheHint = hint;
					dhActivity.setNeedsSave(true);
				}
			}
		}
		
		// Setup runs before the focus notification, so the view is prepared before the connector
		// is told about it.
		setupWidget();
		if (hasFocus) {
			// The widget already has the focus: notify the new device's connector.
			onWidFocusGet();
		}
	}
	
	@Override
	public void setupWidget() {
		if (!mSetupDone) {
			super.setupWidget();
			
			// Check that the controls already exist in this widget.
			View ctrlText = findViewById(IdRes.device_name);
			// Setup counts as done only when both the label view and a device are present.
			if (ctrlText != null && mDevice != null) {
				mSetupDone = true;
			}
			
			// Set label text for all the widgets that require it.
			if (ctrlText != null && ctrlText instanceof TextView) {
				// Demo mode or a missing device shows the placeholder "Device" instead of a real
				// name.
				if (!isDemoMode && mDevice != null) {
					((TextView) ctrlText).setText(mDevice.getName());
				} else {
					((TextView) ctrlText).setText("Device");
				}
			}
			
			// Find out if we should show the name or not.
			if (mParams != null && mParams.get(PARAM_SHOWNAME) != null && mParams.get(PARAM_SHOWNAME).equals("false")) {
				// Hiding happens inside the setup guard, so it is applied during the first setup
				// that runs.
				View ctrlName = findViewById(IdRes.device_name);
				if (ctrlName != null) {
					ctrlName.setVisibility(View.GONE);
				}
			}
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Rerunning on each attach is cheap once mSetupDone is set; updateWidget then refreshes
		// the shown state.
		setupWidget();
		updateWidget();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mDevice != null) {
			mDevice.deleteObserver(this);
		}		
	}
	
	/**
	 * Can be overriden to reject devices that are not compliant with this widget's requirements.
	 * @param dev
	 * @return True if the device is compliant with this widget's requirements.
	 * By default (i.e. in the base class implementation) any device complies with requirements.
	 */
	public boolean validateDevice(IHDevice dev) {
		return true;
	}
	
	@Override
	public List<DialogItem> getRootMenuItems() {
		List<DialogItem> rootMenuItems = super.getRootMenuItems();
		if (mDevice != null) {			
			// The details item appears only when mIHm allows the details popup.
			if (mIHm.showDeviceDetailsPopup()) {
				rootMenuItems.add(new IconItem() {
					@Override
					public String getName(Context context) {
						return context.getString(StringRes.menu_details);
					}
					
					@Override
					public boolean onClick(IHDevActivity activity, View invoker) {
						DetailsDialog d = new DeviceDetailsDialog(activity, IHDashDeviceWidget.this, getDevice());
						AnalyticsTracker.getInstance().trackDeviceDetails(getDevice());
						d.setOnDismissListener(dialogDismissListener);
						// The activity's popup counter is raised before showing, and the shared
						// dismiss listener is attached to the same dialog.
						IHDashDeviceWidget.this.activity.incrementPopups();
						d.show();
						return true;
					}
					@Override
					public int getIconResource() { return DrawableRes.ic_info_outline_black_48dp; }
				});
			}
			if (mDevice.hasCustomActions()) {
				// Two or more actions add one item that opens a sub-dialog; exactly one is added
				// straight to the root menu; zero adds nothing.
				if (mDevice.getCustomActions().size() > 1) {
					rootMenuItems.add(new IconItem() {
						@Override
						public String getName(Context context) {
							return context.getString(StringRes.menu_otheractions_right);
						}
						@Override
						public boolean onClick(IHDevActivity activity, View invoker) {
							try {
								// Casting the invoker assumes the menu was opened from this widget
								// type; a failed cast lands in the catch below.
								List<DialogItem> items = ((IHDashDeviceWidget)invoker).getCustomActionsMenuItems();
								DialogItemAdapter adapter = new DialogItemAdapter(invoker, activity, items);
								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
								builder.setTitle(StringRes.menu_otheractions).setAdapter(adapter, adapter)
									.setNeutralButton(StringRes.menu_close, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
									    	dialog.dismiss();
									    }
									});
		        				AlertDialog alert = builder.create();
		        				alert.setOnDismissListener(dialogDismissListener);
		        				IHDashDeviceWidget.this.activity.incrementPopups();
		        				alert.show();
		        				return true;
							} catch(Exception e) {
								// Any failure while building or showing the dialog prints the
								// trace and reports the click as not handled.
								e.printStackTrace();
							}
							return false;
						}
						@Override
						public int getIconResource() { return DrawableRes.ic_code_black_48dp; }						
					});
				} else {
					rootMenuItems.addAll(getCustomActionsMenuItems());
				}
			}
		}
		return rootMenuItems;
	}
	
	@Override
	public List<DialogItem> getConfigurationMenuItems() {
		List<DialogItem> configurationItems = super.getConfigurationMenuItems();
		if (mDevice != null) {
			configurationItems.add(new IconItem() {
				@Override
				public String getName(Context context) {
					return context.getString(StringRes.menu_setcustomname);
				}
				@Override
				public boolean onClick(IHDevActivity activity, View invoker) {
					// This dialog is given the device rather than a name string, as opposed to the
					// composite widget's name dialog.
					new CustomNameDialog(activity, mDevice).show();
					return true;
				}
				@Override
				public int getIconResource() { return DrawableRes.ic_mode_edit_black_48dp; }
			});
			configurationItems.add(new IconCheckableItem() {
				@Override
				public String getName(Context context) {
					return context.getString(StringRes.menu_showname);
				}
				@Override
				public boolean onClick(IHDevActivity activity, View invoker) {
					// Edits the widget definition found by this widget's id; pages are saved and
					// listeners notified even when no definition is found.
					DashboardActivity parentActivity = (DashboardActivity)IHDashDeviceWidget.this.activity;
					DashWidgetDef def = parentActivity.findWidgetDefById(IHDashDeviceWidget.this.id);
					if (def != null) {
						// Inverts the shown state: checked (shown) writes "false", unchecked
						// writes "true".
						def.params.put(PARAM_SHOWNAME, isChecked(activity, invoker)?"false":"true");
					}
					parentActivity.saveAllPages();
					parentActivity.notifyDataChanged();
					return true;
				}
				@Override
				public boolean isChecked(Context context, View invoker) {
					DashWidgetDef def = ((DashboardActivity)activity).findWidgetDefById(IHDashDeviceWidget.this.id);
					if (def != null) {
						String showName = def.params.get(PARAM_SHOWNAME);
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
			// Voice customization is offered only for voice-controllable devices when
			// AppParameters.lazyLoadingEnabled is set.
			if (mDevice instanceof IVoiceControllable && AppParameters.lazyLoadingEnabled) {
				configurationItems.add(new IconItem() {
					@Override
					public String getName(Context context) {
						return context.getString(StringRes.menu_customizevoice);
					}
					@Override
					public boolean onClick(IHDevActivity activity, View invoker) {
						VoiceRecoManager.showCustomizeVoiceDialog(activity, mDevice);
						return true;
					}
					@Override
					public int getIconResource() { return DrawableRes.ic_mic_black_48dp; }
				});
			}
		}
		return configurationItems;
	}
	
	private List<DialogItem> getCustomActionsMenuItems() {
		List<DialogItem> dialogItems = new ArrayList<>();
		if (mDevice != null) {
			for(final CustomAction action : mDevice.getCustomActions()) {
				dialogItems.add(new TextItem() {
					@Override
					public String getName(Context context) {
						// Uses the action's literal name when it has one and otherwise falls back
						// to its string resource.
						return (action.getName() != null) ? action.getName() : context.getString(action.getNameResource());
					}
					
					@Override
					public boolean onClick(IHDevActivity activity, View invoker) {
						mDevice.launchCustomAction(action);
						return true;
					}
				});
			}
		}
		return dialogItems;
	}
	
	@Override
	protected void handleUnknownStatus(boolean isLoading) {
		if (mDevice != null) {
			// With a device, the loading state is shown only if the device also has
			// isSetStatusOnUI set; without a device, isLoading is passed through unchanged.
			boolean canShow = isLoading && mDevice.isSetStatusOnUI();
			super.handleUnknownStatus(canShow);
		} else {
			super.handleUnknownStatus(isLoading);
		}
	}

	@Override
	public void onWidFocusGet() {
		super.onWidFocusGet();
		if (mDevice != null && !focusGetNotified) {
			focusGetNotified = true;
			mDevice.getConnector().increaseFocusCount();
		}
	}
	
	@Override
	public void onWidFocusLost() {
		super.onWidFocusLost();
		if (mDevice != null && focusGetNotified) {
			focusGetNotified = false;
			mDevice.getConnector().decreaseFocusCount();
		}
	}

	protected String customDefaultIconImage() {
		if (mDevice != null) {
			/* Check for custom icon in parameters:
			 * - local image (not an http/https URL)
			 */
			String customIcon = mDevice.getParam("defaultIcon");
			if (mDevice != null ) {
				if (customIcon != null && !customIcon.startsWith("http://") && !customIcon.startsWith("https://"))
					return customIcon;
			}
		}
		return null;
	}

	protected String customDefaultIconUrl() {
		if (mDevice != null) {
			/* Check for custom icon in parameters:
			 * - custom image online
			 */
			String customIcon = mDevice.getParam("defaultIcon");
			if (customIcon != null && (customIcon.startsWith("http://") || customIcon.startsWith("https://")))
				return customIcon;
		}
		return null;
	}

	@Override
	public LinkedHashMap<String, String> getCustomDetails() {
		LinkedHashMap<String, String> custom = new LinkedHashMap<>();
		// A negative level adds no entry; for example, 80 becomes "80%" under the battery label.
		Integer batterylevel = mDevice.getBatteryLevel();
		if (batterylevel >= 0) {
			custom.put(this.getResources().getString(StringRes.menu_batterylevel), batterylevel.toString()+"%");
		}
		return custom;
	}
}
