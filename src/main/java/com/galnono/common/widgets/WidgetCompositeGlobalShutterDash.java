/*
 * Drives a dashboard widget that controls a group of shutters as one unit. When attached, it reads
 * a JSON list of device IDs from the "devs" parameter, resolves them to DevShutter objects,
 * observes each one and wires the open, close and optional stop buttons. Each button press passes
 * through the confirmation helper and then hands a background Task to ActionLauncher, which
 * commands the shutters one at a time. updateWidget counts the shutters at position 100 to choose
 * one of three flipper children. configure lets the user pick a new set of shutters, writes their
 * IDs back to "devs" and reloads the dashboard definitions; detaching removes the observers.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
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
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.IHUtils;
import com.galnono.common.R;

import java.util.ArrayList;
import java.util.List;

public class WidgetCompositeGlobalShutterDash extends IHDashCompositeWidget implements ICustomizableIcon, IWidgetConfigurable {
	private static final String TAG = "IH_WidgetCompositeGlobalShutterDash";

	/**
	 * Public static and not final, so these two values can be reassigned from outside the class.
	 */
	public static int WIDGET_LAYOUTRESOURCE = R.layout.widget_compo_globalshutter_dash;
	public static int WIDGET_DESCRIPTION = R.string.widget_compo_globalshutter_dash_desc;
	
	public WidgetCompositeGlobalShutterDash(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void updateWidget() {
		int countPos100 = 0;
		// Starting index when no shutter is at 100; invertIcons swaps the meaning of indices 0 and
		// 2 but leaves 1 alone.
		int idxtoshow = (invertIcons) ? 2 : 0; 
		
		// Check devices
		if (mDevices != null && mDevices.size() > 0) {
			for (IHDevice dev : mDevices) {
				// Only shutters count, so any other device in the list can never push the widget
				// into the all-open state.
				if (dev != null && dev instanceof DevShutter) {
					DevShutter swd = (DevShutter) dev;
					Integer pos = swd.getPosition();
					// A shutter counts only when its position is exactly 100; a null position or
					// any partial opening leaves it out.
					if (pos != null && pos == 100) {
						countPos100++;
					}
				}
			}
		}
		
		// Change icon if needed
		if (countPos100 > 0) idxtoshow = 1;
		// Overrides the mixed index when every entry is at 100, e.g. 3 shutters at 100, 40, 100
		// give count 2 and index 1, while 100, 100, 100 give 3 == 3 and index 2 (0 when inverted);
		// an empty list also matches, since 0 == 0.
		if (countPos100 == mDevices.size()) idxtoshow = (invertIcons) ? 0 : 2;
        
		IHViewFlipper viewFlipper = (IHViewFlipper) findViewById(R.id.iconswitcher);
        // The child is only changed when it differs, which avoids resetting the flipper on every
        // observer update.
        if (viewFlipper != null && viewFlipper.getDisplayedChild() != idxtoshow) {
            viewFlipper.setDisplayedChild(idxtoshow);
        }
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Runs before the parameters are read, so the base widget state (mParams, mDevices, demo
		// flag) is ready for the code below.
		setupWidget();
		// Becomes true if at least one resolved shutter supports stop, and decides later whether
		// the stop button is shown at all.
		boolean hasStop = false;
		
		// Parameters
		if (mParams != null) {
			// Check the composite devices to use
			if (mParams.get("devs") != null) {
				ObjectMapper mapper = IHUtils.createJsonMapper();
				List<String> swlist = null;
				
				try {
					TypeReference<List<String>> typeRef = new TypeReference<List<String>>(){};
					// A malformed "devs" value is logged and leaves swlist null, so the widget
					// falls through to the unavailable state below unless it is in demo mode.
					swlist = (List<String>) mapper.readValue(mParams.get("devs"), typeRef );
				} catch (Exception ex) {
					IHUtils.logWarningWithThrowable(TAG, "Could not read list of composite sw", ex);
				}
				
				if (swlist != null) {
					for (String did  : swlist) {
						// Get the device
						IHDevice dev = ((IHApplication) getContext().getApplicationContext()).getIHMain().findDeviceFromUniqueID(did);
						
						// Add it
						if (dev != null && dev instanceof DevShutter) {
							IHUtils.logDebug(TAG, "Adding device to composite : "+dev.getName());
							// Only devices found by unique ID that are shutters are kept, and each
							// one is observed so its updates reach this widget.
							mDevices.add(dev);
							dev.addObserver(this);
							if (((DevShutter) dev).isStopCapable()) hasStop = true;
						}
					}
				}
			}

			// Get name if possible
			if (mParams.get("name") != null) mName = (String) mParams.get("name");
		}
		
		// Now handle rest
		if (hasFocus) onWidFocusGet();
		
		// An icon resource of 0 or more wins over a custom icon file; with neither set, the icons
		// stay as they are.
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
			// Reached when no listed ID resolved to a shutter and the widget is not in demo mode.
			IHUtils.logWarning(TAG, "No associated shutter");
			
			// Disabled
			unavailableWidget(R.string.msg_dash_compshutter_devices);
		}
		
		// Device name
		TextView valname = (TextView) findViewById(R.id.device_name);
		if (valname != null) {
			// Demo mode always shows the fixed label, even when a name parameter is present.
			if (isDemoMode || mName == null) {
				valname.setText("Global Shutter");
			} else {
				valname.setText(mName);
			}
		}
		// Only the exact string "false" hides the name; any other value leaves it visible.
		if (mParams != null && mParams.get("showname") != null && mParams.get("showname").equals("false")) {
			View nameContainer = findViewById(R.id.device_name);
			if (nameContainer != null) {
				nameContainer.setVisibility(View.GONE);
			}
		}
		
		// Buttons
		TextView swbtnOn = (TextView) findViewById(R.id.sw_on);
        TextView swbtnOff = (TextView) findViewById(R.id.sw_off);
        TextView swbtnStop = (TextView) findViewById(R.id.sw_stop);
        View swbtnStopLine = (View) findViewById(R.id.sw_stop_line);
		// In demo mode, or when any of the four views is missing, no listener is attached and the
		// buttons do nothing.
		if (!isDemoMode && swbtnOn != null && swbtnOff != null && swbtnStop != null && swbtnStopLine != null && mDevices != null) {
			swbtnOn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The command runs only from performAction; cancelling does nothing, so no
					// device is touched without confirmation when one is needed.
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
			// When no shutter supports stop, the stop button and its line keep whatever visibility
			// the layout gives them.
			if (hasStop) {
				swbtnStop.setVisibility(View.VISIBLE);
				swbtnStopLine.setVisibility(View.VISIBLE);
				swbtnStop.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						askConfirmationIfNeeded(getDeviceConfirmText(mName), new IDashAction() {
							@Override public void performAction() {
								trackWidgetAction();
								stopThemAll();
							}
							@Override public void cancelAction() {}
						}); 
					}
				});
			}
        }
		
		// Update widget
		updateWidget();
	}
	
	
    /**
     * Opens (true, position 100) or closes (false, position 0) every shutter in the list.
     */
    private void switchThemAll(final boolean value) {
    	ActionLauncher.launchAction(new Task() {
			@Override
			public boolean runTask() {
				for (IHDevice dev : mDevices) {
					if (dev != null && dev instanceof DevShutter) {
						DevShutter swd = (DevShutter) dev;
						swd.setPositionFromUI((value)?100:0);
						// Pauses 100 ms between commands inside the background task, so the
						// devices are addressed one after another rather than all at once.
						IHUtils.sleepMillis(100);
					}
				}
				return true;
			}
    	});
    	
    	// Feedback and update main icon
    	Toast.makeText(getContext(), getContext().getString((value)?R.string.toast_shutter_opening_all:R.string.toast_shutter_closing_all , mDevices.size()), Toast.LENGTH_SHORT).show();
    	// Moves the icon right away, without waiting for device updates; a later updateWidget call
    	// from an observer sets the exact child again.
    	IHViewFlipper viewFlipper = (IHViewFlipper) findViewById(R.id.iconswitcher);
    	if (viewFlipper != null) {
	    	ImageView swimgOff = (ImageView) findViewById(R.id.sw_value_off);
	    	// Opening from the off image steps forward one child; closing from any other image
	    	// steps back one child, so a close from index 2 lands on 1, not 0.
	    	if (viewFlipper.getCurrentView() == swimgOff && value) {
	    		viewFlipper.showNext();
	    	} else if (viewFlipper.getCurrentView() != swimgOff && !value) {
	    		viewFlipper.showPrevious();
	    	}
    	}
    }
    
    private void stopThemAll() {
    	ActionLauncher.launchAction(new Task() {
			@Override
			public boolean runTask() {
				for (IHDevice dev : mDevices) {
					// Only stop-capable shutters receive the stop command, but the toast still
					// reports the full list size.
					if (dev != null && dev instanceof DevShutter && ((DevShutter) dev).isStopCapable()) {
						((DevShutter) dev).doStopFromUI();
						IHUtils.sleepMillis(100);
					}
				}
				return true;
			}
    	});
    	
    	// Feedback
    	Toast.makeText(getContext(), getContext().getString(R.string.toast_shutter_stopping_all , mDevices.size()), Toast.LENGTH_SHORT).show();
    	
    }
    
    
	// ===============================================
	// =============== ICONS CHANGE ==================
	// ===============================================
	
	@Override
	public void changeIcons(Uri url, int idxtoshow) {
		// Skips the reload when the base class reports that this icon is already set for that
		// index.
		if (iconUnChanged(url, idxtoshow)) return;
		ImageView img = null;
		// Index 2 maps to the some-off image, 0 to off and 1 to on; any other index finds no view
		// and loads nothing.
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
		// All three image views must exist, otherwise none of the three variants is loaded.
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
		// The current selection is passed to the dialog so it opens with these shutters already
		// chosen.
		for (IHDevice dev : mDevices) ids.add(dev.getUniqueId());
		
		// Open the device select dialog
		DeviceSelectDialog diag = new DeviceSelectDialog(activity, DevShutter.class, ids);
		
		// Save the list at close
		diag.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				DeviceSelectDialog diag = (DeviceSelectDialog) dialog;
				// Dismissing without confirming, or with no selection list, keeps the current
				// devices untouched.
				if (diag.isConfirmed() && diag.getSelectedDeviceIds() != null) {
					IHMain ihm = ((IHApplication) getContext().getApplicationContext()).getIHMain();
					
					// Release focus on the current devices
					for (IHDevice dev : mDevices) {
						// Undoes the focus count and observer held for each old device before the
						// list is replaced.
						dev.getConnector().decreaseFocusCount();
						dev.deleteObserver(WidgetCompositeGlobalShutterDash.this);
					}
					
					// User redefine device list
					mDevices.clear();
					for (String did  : diag.getSelectedDeviceIds()) {
						// Get the device
						IHDevice dev = ihm.findDeviceFromUniqueID(did);
						// IDs that no longer resolve are left out of mDevices, but they are still
						// written to "devs" below, because the dialog's own list is saved.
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
		// The new list takes effect through saveAndReloadDashDefs in the dismiss listener, not
		// when show returns.
		diag.show();
	}

	@Override
	public void changeIconDefault() {
		// Falls back to the dashboard icon that the current icon set defines for shutters.
		changeIcons(mIHm.mCurIcons.DEV_SHUTTERS.dash);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Unregister our device observation
		if (mDevices != null && mDevices.size() > 0) {
			// Balances the addObserver calls made in onAttachedToWindow, so detached widgets stop
			// receiving device updates.
			for (IHDevice dev : mDevices) {
				dev.deleteObserver(this);
			    IHUtils.logDebug(TAG, "Removing observer");
			}
		}
	}
	
	@Override
	public boolean isActionWidget() {
		// Always true for this widget.
		return true;
	}
	
	@Override 
	public void enterEditMode(View.OnTouchListener onTouchListener) {
		TextView swbtnOn = (TextView) findViewById(R.id.sw_on);
        TextView swbtnOff = (TextView) findViewById(R.id.sw_off);
        TextView swbtnStop = (TextView) findViewById(R.id.sw_stop);
		if (swbtnOn != null) { swbtnOn.setClickable(false); swbtnOn.setLongClickable(false);}
		if (swbtnOff != null) { swbtnOff.setClickable(false); swbtnOff.setLongClickable(false);}
		if (swbtnStop != null) { swbtnStop.setClickable(false); swbtnStop.setLongClickable(false);}
		// The buttons are disabled first so that taps in edit mode cannot fire the open, close or
		// stop commands.
		super.enterEditMode(onTouchListener);
	}
}
