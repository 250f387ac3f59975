/*
 * A dashboard widget that groups several switch and dimmer devices under one control. When
 * attached, it reads the device IDs stored in its "devs" parameter, looks each one up, observes it
 * and wires the on, off and dim controls. updateWidget combines the live states into one icon
 * choice and one slider position. The control handlers send the command to every grouped device on
 * a background task and move the icon flipper straight away. configure replaces the device list
 * through a selection dialog, stores it back as JSON and reloads the dashboard definitions.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.DeviceSelectDialog;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.IHViewFlipper;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.interfaces.IDimmableDevice;

import java.util.ArrayList;
import java.util.List;

public class WidgetCompositeGlobalDimmerDash extends IHDashCompositeWidget implements ICustomizableIcon, IWidgetConfigurable {
	private final static String TAG = "IH_WidgetCompositeGlobalDimmerDash";
	public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_compo_globaldimmer_dash;
	public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_compo_globaldimmer_dash_desc;
	
	/**
	 * Highest dim level among the grouped devices that are currently on. The slider shows it, and
	 * a cancelled slider change snaps back to it.
	 */
	private int globalDimValue = 0;

	public WidgetCompositeGlobalDimmerDash(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void updateWidget() {
		// Counts the grouped DevSwitch devices whose status is true. Devices that are off, have no
		// status or are not switches are not counted.
		int curSwCount = 0;
		
		// Merge values
		if (mDevices != null && mDevices.size() > 0) {
			// Reset only when there are devices, so an empty list keeps the previous level.
			// Example: three switches, two on with dim values 30 and 70, gives globalDimValue 70
			// and curSwCount 2.
			globalDimValue = 0;
			for (IHDevice dev : mDevices) {
				if (dev != null && dev instanceof DevSwitch) {
					DevSwitch theDev = (DevSwitch)dev;
					Boolean v = theDev.getStatus();
					if (v != null && v) {
						curSwCount++;
						
						// Dimmer display
						if (dev instanceof IDimmableDevice) {
							IDimmableDevice theDimDev = (IDimmableDevice)dev;
							Integer dimVal = theDimDev.getDimValue();
							if (dimVal != null && dimVal > globalDimValue) {
								globalDimValue = dimVal;
							}
						}
					}
				}
			}
		}
		
		// Icon index: 0 (or 2 when inverted) if none are on, 1 if some are on, and 2 (or 0 when
		// inverted) if all are on. In the example above, 2 of 3 on gives 1. With 3 of 3 on it
		// gives 2, or 0 if the icons are inverted.
		int targetIconIndex = invertIcons ? 2 : 0;
		if (curSwCount > 0) {
			targetIconIndex = 1;
		}
		if (curSwCount == mDevices.size()) {
			targetIconIndex = invertIcons ? 0 : 2;
		}
		
		// Update sw icon
		IHViewFlipper mViewSwitcher = (IHViewFlipper) findViewById(AppResources.IdRes.iconswitcher);
		if (mViewSwitcher != null) {
			// The flipper only changes when the index differs, so repeated updates with the same
			// state leave the current child alone.
			if(mViewSwitcher.getDisplayedChild() != targetIconIndex) {
				mViewSwitcher.setDisplayedChild(targetIconIndex);
			}
		}
		
		// Update dim bar
		SeekBar theBar = (SeekBar)findViewById(AppResources.IdRes.dimbar);
		if (theBar != null) {
			theBar.setProgress(globalDimValue);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// setupWidget runs before the parameters are read, so the base setup is done before any
		// devices are added.
		setupWidget();
		
		// Main setup
		if(mParams != null) {
			if (mParams.get("devs") != null) {
				ObjectMapper m = IHUtils.createJsonMapper();
				List<String> devs;
				try {
					// "devs" holds a JSON array of device unique IDs. If it cannot be parsed, a
					// warning is logged and no devices are added.
					devs = m.readValue(mParams.get("devs"), new TypeReference<List<String>>() { });
				} catch (Exception e) {
					IHUtils.logWarningWithThrowable(TAG, "Could not read list of composite sw", e);
					devs = null;
				}
				
				if (devs != null) {
					for (String devId : devs) {
						// IDs with no matching device are skipped. Each found device gets this
						// widget as an observer, and onDetachedFromWindow removes it again.
						IHDevice theDev = ((IHApplication)getContext().getApplicationContext()).getMain().findDeviceFromUniqueID(devId);
						if (theDev != null) {
							IHUtils.logDebug(TAG, "Adding device to composite : " + theDev.getName());
							mDevices.add(theDev);
							theDev.addObserver(this);
						}
					}
				}
			}
			if (mParams.get("name") != null) {
				mName = mParams.get("name");
			}
		}
		
		// Focus
		if (hasFocus) {
			onWidFocusGet();
		}
				
		// In demo mode a widget with no devices still shows normally. Otherwise, having no devices
		// marks the widget unavailable and skips the icon setup.
		if (!isDemoMode && mDevices.size() == 0) {
			IHUtils.logWarning(TAG, "No associated switch");
			unavailableWidget(AppResources.StringRes.msg_dash_compdimmer_devices);
		} else {
			// Change icons
			DashWidgetDef def = getDashWidgetDef();
			if (def != null) {
				// A built-in icon set (a non-negative resource index) takes priority over a custom
				// icon file. An empty file name counts as no custom icon.
				if (def.iconRsc != null && def.iconRsc >= 0) {
					changeIcons(getDashWidgetDef().iconRsc);
				} else if (def.iconFile != null && !def.iconFile.equals("")) {
					setAllCustomIcons();
				}
			}
		}

		// Name
		TextView mName = (TextView) findViewById(AppResources.IdRes.device_name);
		if (mName != null) {
			if (isDemoMode || this.mName == null) {
				mName.setText("Global Dimmer");
			} else {
				mName.setText(this.mName);
			}
		}
		// Only the exact string "false" hides the name. Any other value, or no value, leaves it
		// visible.
		if (mParams != null && mParams.get("showname") != null && mParams.get("showname").equals("false")) {
			View mContainer = findViewById(AppResources.IdRes.device_name);
			if (mContainer != null) {
				mContainer.setVisibility(View.GONE);
			}
		}

		// Buttons
		final Button btnOn = (Button) findViewById(AppResources.IdRes.sw_on);
		final Button btnOff = (Button) findViewById(AppResources.IdRes.sw_off);
		final SeekBar theBar = (SeekBar) findViewById(AppResources.IdRes.dimbar);
		// In demo mode no listeners are attached, so the buttons and slider do nothing.
		if (!isDemoMode && btnOn != null && btnOff != null && theBar != null && mDevices != null) {
			btnOn.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					askConfirmationIfNeeded(getDeviceConfirmText(WidgetCompositeGlobalDimmerDash.this.mName), new IDashAction() {
						@Override public void performAction() {
							trackWidgetAction();
							switchThemAll(true);
						}
						@Override public void cancelAction() { }
					});
				}
			});

			btnOff.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					askConfirmationIfNeeded(getDeviceConfirmText(WidgetCompositeGlobalDimmerDash.this.mName), new IDashAction() {
						@Override public void performAction() {
							trackWidgetAction();
							switchThemAll(false);
						}
						@Override public void cancelAction() { }
					});
				}
			});

			theBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStartTrackingTouch(SeekBar arg0) {}
				public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {}
				// The command is sent only when the drag ends, not on each progress change.
				// Cancelling the confirmation puts the slider back to the last merged level.
				public void onStopTrackingTouch(final SeekBar seekBar) {
					askConfirmationIfNeeded(getDeviceConfirmText(WidgetCompositeGlobalDimmerDash.this.mName), new IDashAction() {
						@Override public void performAction() {
							trackWidgetAction();
							dimThemAll(seekBar.getProgress());
						}
						@Override public void cancelAction() {
							seekBar.setProgress(globalDimValue);
						}
					});
				}
			});
		}
		
		updateWidget();
	}
	
	private void switchThemAll(final boolean status) {
		// Devices are switched one at a time on a background task, pausing 100 ms after each
		// switch. Devices that are not DevSwitch are skipped.
		new IHAsyncTask<Void, Void, Void>() {
			@Override protected Void doInBackground(Void... params) {
				for(IHDevice theDev : mDevices) {
					if (theDev != null && theDev instanceof DevSwitch) {
						((DevSwitch)theDev).setStatusFromUI(status);
						IHUtils.sleepMillis(100);
					}
				}
				return null;
			} 
		}.launch();
		// The toast uses the size of the whole device list, including devices the loop skips. It
		// appears as soon as the task starts, before any device has answered.
		Toast.makeText(getContext(), getContext().getString(AppResources.StringRes.toast_switchall, mDevices.size(), status ? "ON" : "OFF"), Toast.LENGTH_SHORT).show();
		IHViewFlipper mViewSwitcher = (IHViewFlipper) findViewById(AppResources.IdRes.iconswitcher);
		if (mViewSwitcher != null) {
			ImageView btnOff = (ImageView) findViewById(AppResources.IdRes.sw_value_off); 
			// The icon is moved at once, without waiting for the devices. If the off view is
			// showing and the command is on, it steps forward; if any other view is showing and
			// the command is off, it steps back.
			if (mViewSwitcher.getCurrentView() == btnOff && status) {
				mViewSwitcher.showNext();
			} else if (mViewSwitcher.getCurrentView() != btnOff && !status) {
				mViewSwitcher.showPrevious();
			}
		}
	}

	/**
	 * Same pattern as switchThemAll, but only IDimmableDevice members receive the level.
	 */
	private void dimThemAll(final int dimValue) {
		new IHAsyncTask<Void, Void, Void>() {
			@Override protected Void doInBackground(Void... params) {
				for(IHDevice theDev : mDevices) {
					if (theDev != null && theDev instanceof IDimmableDevice) {
						((IDimmableDevice)theDev).setDimValueFromUI(dimValue);
						IHUtils.sleepMillis(100);
					}
				}
				return null;
			} 
		}.launch();
		Toast.makeText(getContext(), getContext().getString(AppResources.StringRes.toast_dimall, mDevices.size(), dimValue), Toast.LENGTH_SHORT).show();

		IHViewFlipper mViewSwitcher = (IHViewFlipper) findViewById(AppResources.IdRes.iconswitcher);
		if (mViewSwitcher != null) {
			ImageView btnOff = (ImageView) findViewById(AppResources.IdRes.sw_value_off); 
			// A dim value of 0 is treated as off for the icon, and any positive value as on.
			if (mViewSwitcher.getCurrentView() == btnOff && dimValue > 0) {
				mViewSwitcher.showNext();
			} else if (mViewSwitcher.getCurrentView() != btnOff && dimValue == 0) {
				mViewSwitcher.showPrevious();
			}
		}
	}

	@Override
	public void changeIcons(Uri iconUri, int index) {
		if (!iconUnChanged(iconUri, index)) {
			ImageView target = null;
			// Icon slot mapping: 0 is the off view, 1 the on view, 2 the some-off view. Other
			// indexes, or a null URI, change nothing.
			if (index == 2) {
				target = (ImageView) findViewById(AppResources.IdRes.sw_value_someoff);
			} else if (index == 0) {
				target = (ImageView) findViewById(AppResources.IdRes.sw_value_off);
			} else if (index == 1) {
				target = (ImageView) findViewById(AppResources.IdRes.sw_value_on);
			}
			
			if (target != null && iconUri != null) {
				mIHm.getDashIconsPicassoDownloader().load(iconUri).noFade().into(target);
			}
		}
	}

	@Override
	public void changeIcons(int theIcons) {
		if (!iconUnChanged(theIcons)) {
			ImageView mHandleOn = (ImageView) findViewById(AppResources.IdRes.sw_value_on);
			ImageView mHandleOff = (ImageView) findViewById(AppResources.IdRes.sw_value_off);
			ImageView mHandleSomeOff = (ImageView) findViewById(AppResources.IdRes.sw_value_someoff);
			// Icons load only when all three views exist. Each view gets the variant of the chosen
			// set that matches its slot index.
			if (mHandleOn != null && mHandleOff != null && mHandleSomeOff != null) {
				mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(theIcons, 1)).noFade().into(mHandleOn);
				mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(theIcons, 0)).noFade().into(mHandleOff);
				mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(theIcons, 2)).noFade().into(mHandleSomeOff);
			}
		}
	}

	@Override
	public void configure() {
		ArrayList<String> preSelectedIds = new ArrayList<String>();
		// The current devices are passed to the dialog as preselected, and the dialog lists only
		// dimmable devices.
		for (IHDevice dev : mDevices) {
			preSelectedIds.add(dev.getUniqueId());
		}
		
		DeviceSelectDialog selectDialog = new DeviceSelectDialog(activity, IDimmableDevice.class, preSelectedIds);
		selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface dialog) {
				DeviceSelectDialog theDialog = (DeviceSelectDialog)dialog;
				if (theDialog.isOk() && theDialog.getSelectedIds() != null) {
					IHMain main = ((IHApplication)getContext().getApplicationContext()).getMain();
					
					// Remove old devices
					for (IHDevice dev : mDevices) {
						dev.getConnector().decreaseFocusCount();
						dev.deleteObserver(WidgetCompositeGlobalDimmerDash.this);
					}
					mDevices.clear();
					
					List<String> selectedIds = theDialog.getSelectedIds();
					for (String id : selectedIds) {
						IHDevice dev = main.findDeviceFromUniqueID(id);
						if (dev != null) {
							mDevices.add(dev);
						}
					}
					
					ObjectMapper m = IHUtils.createJsonMapper();
					try {
						// The stored list is the IDs exactly as the dialog returned them,
						// including any that did not match a device above. saveAndReloadDashDefs
						// runs even if writing the JSON failed.
						setDashWidgetParam("devs", m.writeValueAsString(theDialog.getSelectedIds()));
					} catch (Exception e) {
						IHUtils.logWarningWithThrowable(TAG, "Could not write composite list", e);
					}
					saveAndReloadDashDefs();
				}
			}
		});
		selectDialog.show();
	}

	@Override
	public void changeIconDefault() {
		// The default icon is the dashboard icon of the current switch icon set.
		changeIcons(mIHm.mCurIcons.DEV_SWITCHES.dash);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		if (mDevices != null && mDevices.size() > 0) {
			for (IHDevice dev : mDevices) {
				// Pairs with the addObserver call in onAttachedToWindow, so a detached widget gets
				// no more device updates.
				dev.deleteObserver(this);
				IHUtils.logDebug(TAG, "Removing observer");
			}
		}
	}

	@Override
	public boolean isActionWidget() {
		return true;
	}

	@Override
	public void enterEditMode(View.OnTouchListener editTouchListener) {
		// In edit mode the on and off buttons stop responding to clicks and long clicks, and the
		// slider is disabled.
		final Button btnOn = (Button) findViewById(AppResources.IdRes.sw_on);
		final Button btnOff = (Button) findViewById(AppResources.IdRes.sw_off);
		final SeekBar theBar = (SeekBar) findViewById(AppResources.IdRes.dimbar);

		if (btnOn != null) {
			btnOn.setClickable(false);
			btnOn.setLongClickable(false);
		}
		if (btnOff != null) {
			btnOff.setClickable(false);
			btnOff.setLongClickable(false);
		}
		if (theBar != null) {
			theBar.setEnabled(false);
		}
	}
}
