/*
 * Drives a dashboard widget that switches a group of devices on or off together. On attach, it
 * turns the JSON "devs" parameter into device objects, observes each one and wires the ON and OFF
 * buttons through the confirmation helper. Each command runs as a background Task that sets the
 * status of every switch in turn. updateWidget counts the switches that are on and shows one of
 * three flipper children. configure replaces the device list, stores the chosen IDs under "devs"
 * and reloads the dashboard definitions, while detaching drops the observers.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.common.ActionLauncher;
import com.galnono.common.common.DeviceSelectDialog;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.IHViewFlipper;
import com.galnono.common.common.Task;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.IHUtils;
import com.galnono.common.R;

import java.util.ArrayList;
import java.util.List;

public class WidgetCompositeGlobalSwitchDash extends IHDashCompositeWidget implements ICustomizableIcon, IWidgetConfigurable {
	private static final String TAG = "IH_WidgetCompositeGlobalSwitchDash";
	
	public static int WIDGET_LAYOUTRESOURCE = R.layout.widget_compo_globalswitch_dash;
	public static int WIDGET_DESCRIPTION = R.string.widget_compo_globalswitch_dash_desc;
	
	public WidgetCompositeGlobalSwitchDash(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void updateWidget() {
		int countON = 0;
		// Index used when no switch is on; invertIcons swaps indices 0 and 2.
		int idxtoshow = (invertIcons) ? 2 : 0; 
		
		// Check devices
		if (mDevices != null && mDevices.size() > 0) {
			for (IHDevice dev : mDevices) {
				if (dev != null && dev instanceof DevSwitch) {
					Boolean status = ((DevSwitch) dev).getStatus();
					// A null status counts as off.
					if (status != null && status) countON++;
				}
			}
		}
		
		// Change icon if needed
        if (countON > 0) idxtoshow = 1;
        // When every entry is on, the all-on index replaces the mixed one, e.g. 2 of 4 on gives 1,
        // 4 of 4 gives 2 (0 when inverted). Non-switch devices are never counted, so their
        // presence blocks the all-on state, and an empty list also matches since 0 == 0.
        if (countON == mDevices.size()) idxtoshow = (invertIcons) ? 0 : 2;
        
		IHViewFlipper viewFlipper = (IHViewFlipper) findViewById(R.id.iconswitcher);
        // The flipper is only changed when its child differs from the target.
        if (viewFlipper != null && viewFlipper.getDisplayedChild() != idxtoshow) {
            viewFlipper.setDisplayedChild(idxtoshow);
        }
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Base setup must run before mParams, mDevices and the demo flag are used below.
		setupWidget();
		
		// Parameters
		if (mParams != null) {
			// Check the composite devices to use
			if (mParams.get("devs") != null) {
				ObjectMapper mapper = IHUtils.createJsonMapper();
				List<String> swlist = null;
				
				try {
					TypeReference<List<String>> typeRef = new TypeReference<List<String>>(){};
					// If parsing throws, the error is logged and swlist stays null, so no device
					// is added.
					swlist = (List<String>) mapper.readValue(mParams.get("devs"), typeRef );
				} catch (Exception ex) {
					IHUtils.logWarningWithThrowable(TAG, "Could not read list of composite sw", ex);
				}
				
				if (swlist != null) {
					for (String did  : swlist) {
						// Get the device
						IHDevice dev = ((IHApplication) getContext().getApplicationContext()).getIHMain().findDeviceFromUniqueID(did);
						
						// Add it
						if (dev != null) {
							IHUtils.logDebug(TAG, "Adding device to composite : "+dev.getName());
							mDevices.add(dev);
							dev.addObserver(this);
						}
					}
				}
			}

			// Get name if possible
			if (mParams.get("name") != null) mName = (String) mParams.get("name");
		}
		
		// Now handle rest
		if (hasFocus) onWidFocusGet();
		
		// A non-negative icon resource takes precedence over a custom icon file.
		if (isDemoMode || mDevices.size() != 0) {
			DashWidgetDef def = getDashWidgetDef();
			if (def != null) {
				if (def.iconRsc != null && def.iconRsc >= 0) {
					changeIcons(getDashWidgetDef().iconRsc);
				} else if (def.iconFile != null && !def.iconFile.equals("")) {
					setAllCustomIcons();
				}
			}
		} else {
			IHUtils.logWarning(TAG, "No associated switch");
			
			// Disabled
			unavailableWidget(R.string.msg_dash_compswitch_devices);
		}
		
		// Device name
		TextView valname = (TextView) findViewById(R.id.device_name);
		if (valname != null) {
			// Demo mode shows the fixed label even when a name is configured.
			if (isDemoMode || mName == null) {
				valname.setText("Global Switch");
			} else {
				valname.setText(mName);
			}
		}
		// The name is hidden only when "showname" is exactly "false".
		if (mParams != null && mParams.get("showname") != null && mParams.get("showname").equals("false")) {
			View nameContainer = findViewById(R.id.device_name);
			if (nameContainer != null) {
				nameContainer.setVisibility(View.GONE);
			}
		}
		
		// Buttons
		Button swbtnOn = (Button) findViewById(R.id.sw_on);
        Button swbtnOff = (Button) findViewById(R.id.sw_off);
		// Listeners are attached only outside demo mode and only when both buttons exist.
		if (!isDemoMode && swbtnOn != null && swbtnOff != null && mDevices != null) {
			swbtnOn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Confirmation wraps each command; the cancel path intentionally does nothing.
					askConfirmationIfNeeded(getDeviceConfirmText(mName), new IDashAction() {
						@Override public void performAction() {
							trackWidgetAction();
							switchThemAll(true);
						}
						@Override public void cancelAction() {}
					}); 
				}
			});
			swbtnOff.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					askConfirmationIfNeeded(getDeviceConfirmText(mName), new IDashAction() {
						@Override public void performAction() {
							trackWidgetAction();
							switchThemAll(false);
						}
						@Override public void cancelAction() {}
					}); 
				}
			});
        }
		
		// Update widget
		updateWidget();
	}
	
	
    /**
     * Sets every switch in the list to value on a background task, then gives immediate feedback
     * on the UI thread.
     */
    private void switchThemAll(final boolean value) {
    	ActionLauncher.launchAction(new Task() {
			@Override
			public boolean runTask() {
				for (IHDevice dev : mDevices) {
					if (dev != null && dev instanceof DevSwitch) {
						DevSwitch swd = (DevSwitch) dev;
						swd.setStatusFromUI(value);
						// 100 ms between devices inside the task, so commands go out one at a
						// time.
						IHUtils.sleepMillis(100);
					}
				}
				return true;
			}
    	});
    	
    	// Feedback and update main icon
    	Toast.makeText(getContext(), getContext().getString(R.string.toast_switchall , mDevices.size(), (value)?"ON":"OFF"), Toast.LENGTH_SHORT).show();
    	// An optimistic step of one flipper child; observer updates later set the exact index
    	// through updateWidget.
    	IHViewFlipper viewFlipper = (IHViewFlipper) findViewById(R.id.iconswitcher);
    	if (viewFlipper != null) {
	    	ImageView swimgOff = (ImageView) findViewById(R.id.sw_value_off);
	    	if (viewFlipper.getCurrentView() == swimgOff && value) {
	    		viewFlipper.showNext();
	    	} else if (viewFlipper.getCurrentView() != swimgOff && !value) {
	    		viewFlipper.showPrevious();
	    	}
    	}
    }
    
    
	// ===============================================
	// =============== ICONS CHANGE ==================
	// ===============================================
	
	@Override
	public void changeIcons(Uri url, int idxtoshow) {
		if (iconUnChanged(url, idxtoshow)) return;
		ImageView img = null;
		// Index 2 is the some-off image, 0 the off image and 1 the on image; other values load
		// nothing.
		if (idxtoshow == 2) {
			img = (ImageView) findViewById(R.id.sw_value_someoff);
		} else if (idxtoshow == 0) {
			img = (ImageView) findViewById(R.id.sw_value_off);
		} else if (idxtoshow == 1) {
			img = (ImageView) findViewById(R.id.sw_value_on);
		}
		if (img != null && url != null) {
		    mIHm.getDashIconsPicassoDownloader().
		    	load(url).
		    	noFade().
		    	into(img);
	    }
	}
	
	
	@Override
	public void changeIcons(int rsc) {
		if (iconUnChanged(rsc)) return;
		ImageView swimgON = (ImageView) findViewById(R.id.sw_value_on);
		ImageView swimgOFF = (ImageView) findViewById(R.id.sw_value_off);
		ImageView swimgSOFF = (ImageView) findViewById(R.id.sw_value_someoff);
		// All three views must exist before any of the three icon variants is loaded.
		if (swimgON != null && swimgOFF != null && swimgSOFF != null) {
			mIHm.getDashIconsPicassoDownloader().
			load(IHMain.dashIcon(rsc, 1)).
			noFade().
			into(swimgON);
			mIHm.getDashIconsPicassoDownloader().
				load(IHMain.dashIcon(rsc, 0)).
				noFade().
				into(swimgOFF);	
			mIHm.getDashIconsPicassoDownloader().
				load(IHMain.dashIcon(rsc, 2)).
				noFade().
				into(swimgSOFF);	
		}	
	}

	// ===============================================
    // =============== CONFIGURATION =================
    // ===============================================
	@Override
	public void configure() {
		// Get the list of currently selected devices
		ArrayList<String> ids = new ArrayList<String>();
		// Seeds the dialog with the IDs already in use.
		for (IHDevice dev : mDevices) ids.add(dev.getUniqueId());
		
		// Open the device select dialog
		DeviceSelectDialog diag = new DeviceSelectDialog(activity, DevSwitch.class, ids);
		
		// Save the list at close
		diag.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				DeviceSelectDialog diag = (DeviceSelectDialog) dialog;
				// Only a confirmed dialog with a selection list changes anything.
				if (diag.isConfirmed() && diag.getSelectedDeviceIds() != null) {
					IHMain ihm = ((IHApplication) getContext().getApplicationContext()).getIHMain();
					
					// Release focus on the current devices
					for (IHDevice dev : mDevices) {
						// Releases the connector focus count and the observer of each old device
						// before clearing the list.
						dev.getConnector().decreaseFocusCount();
						dev.deleteObserver(WidgetCompositeGlobalSwitchDash.this);
					}
					
					// User redefine device list
					mDevices.clear();
					for (String did  : diag.getSelectedDeviceIds()) {
						// Get the device
						IHDevice dev = ihm.findDeviceFromUniqueID(did);
						// Unknown IDs are dropped from mDevices, but the full selection is still
						// saved to "devs".
						if (dev != null) {
							mDevices.add(dev);
						}
					}
					
					// Save as param
					ObjectMapper mapper = IHUtils.createJsonMapper();
					try {
						setDashWidgetParam("devs", mapper.writeValueAsString(diag.getSelectedDeviceIds()));
					} catch (Exception ex) {
						IHUtils.logWarningWithThrowable(TAG, "Could not write composite list", ex);
					}
					
					// Save
					saveAndReloadDashDefs();
				}
			}
		});
		// Changes apply from the dismiss listener, which ends with saveAndReloadDashDefs.
		diag.show();
	}
	
	@Override
	public void changeIconDefault() {
		// Default icon is the dashboard icon that the current icon set defines for switches.
		changeIcons(mIHm.mCurIcons.DEV_SWITCHES.dash);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Unregister our device observation
		if (mDevices != null && mDevices.size() > 0) {
			// Removes the observers registered in onAttachedToWindow.
			for (IHDevice dev : mDevices) {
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
	public void enterEditMode(View.OnTouchListener onTouchListener) {
		Button swbtnOn = (Button) findViewById(R.id.sw_on);
        Button swbtnOff = (Button) findViewById(R.id.sw_off);
		// Disabling the buttons keeps edit-mode taps from sending ON or OFF commands before the
		// base edit mode takes over.
		if (swbtnOn != null) { swbtnOn.setClickable(false); swbtnOn.setLongClickable(false);}
		if (swbtnOff != null) { swbtnOff.setClickable(false); swbtnOff.setLongClickable(false);}
		super.enterEditMode(onTouchListener);
	}
}
