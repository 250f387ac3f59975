/*
 * Compact thermostat dashboard tile that shows only the setpoint at the current index, with plus
 * and minus buttons and an icon. setupWidget runs the parent setup and, in live mode, attaches
 * listeners. The buttons change the setpoint after any needed confirmation, the icon opens a
 * ThermostatDialog, and a long press on the icon forwards to the widget's own long-click. It then
 * calls updateWidget. enterEditMode turns off those views' click handling before the parent's
 * edit-mode handling.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.devices.DevThermostat;
import com.galnono.common.IHUtils;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;

public class WidgetThermostatDash2 extends AWidgetThermostat {

    /**
     * Log tag used when an update throws.
     */
    private static final String TAG = "IH_WidgetThermostatDash2";
    public static int WIDGET_LAYOUTRESOURCE = LayoutRes.widget_thermostat_dash_2;
    public static int WIDGET_DESCRIPTION = StringRes.widget_thermostat_dash2_desc;
    protected boolean valueToUse = false;
    
    public WidgetThermostatDash2(Context ctx, AttributeSet as) {
    	super(ctx, as);
    }
    
    @Override
    public void updateWidget() {
        // Returns in Android layout-tool previews, which are unrelated to enterEditMode.
        if (this.isInEditMode()) {
            return;
        }
        TextView setpoint = (TextView) findViewById(IdRes.setpoint_text);
        
        if (this.isDemoMode) {
        	// Demo mode shows a fixed sample setpoint.
        	setpoint.setText("23.5°C");
        } else {
            try {
            	if (mDevice == null) {
            		// With no device attached, the setpoint text keeps whatever it showed before.
            		return;
            	}
            	DevThermostat curDev = (DevThermostat) mDevice;
            	
                // The setpoint is read at the parent's current index, the same index the buttons
                // change.
                Double setpt = curDev.getSetPoint(getCurrentSetPointIndex());
                if (setpt != null) {
                	// One decimal plus the value of unit 1, for example 21.46 becomes "21.5"; a
                	// missing setpoint shows "??".
                	setpoint.setText(String.format("%.1f", setpt) + curDev.getUnit(1).getValue());
                } else {
                	setpoint.setText("??");
                }
                
                updateUIElements();
				// Runs only after the text is set, using the device's own unknown-status flag.
				handleUnknownStatus(mDevice.isStatusUnknown());
            } catch (Exception e) {
            	// Exceptions are logged, not rethrown, so a failed update leaves the previous
            	// display.
            	IHUtils.logErrorWithThrowable(TAG, "Error updating thermostat dash widget", e);
            }
        }
    }
    
    @Override
    public void setupWidget() {
    	super.setupWidget();
    	
    	TextView valUp = (TextView) findViewById(IdRes.setplus_button);
        TextView valDown = (TextView) findViewById(IdRes.setminus_button);
        ImageView icon = (ImageView) findViewById(IdRes.icon);
        
        // Listeners are attached only in live mode when both buttons exist; the icon is used below
        // without its own null check.
        if (!this.isDemoMode && valUp != null && valDown != null) {
            // Only set onClick listeners in live mode
        	
            valUp.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The change runs in performAction after any confirmation the parent requires;
                    // cancelling does nothing.
                    askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                        @Override
                        public void performAction() {
                            trackWidgetAction();
                            // true is passed for the plus button and false for the minus button,
                            // at the index currently shown.
                            updateSetPoint(getCurrentSetPointIndex(), true);
                        }

                        @Override
                        public void cancelAction() {
                            // Do nothing
                        }
                    });
                }
            });
            
            valDown.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                        @Override
                        public void performAction() {
                        	trackWidgetAction();
                            updateSetPoint(getCurrentSetPointIndex(), false);
                        }

                        @Override
                        public void cancelAction() {
                            // Do nothing
                        }
                    });
                }
            });
            icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is created on each click with the device attached at that time.
                    ThermostatDialog thDlog = new ThermostatDialog(WidgetThermostatDash2.this.activity, (DevThermostat) WidgetThermostatDash2.this.mDevice);
                    thDlog.show();
                    trackWidgetAction();
                }
            });
            icon.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                	// Forwards the icon's long press to the widget's long-click handling and
                	// consumes the event.
                	performLongClick();
                    return true;
                }
            });
        }
        // Fills the setpoint once the listeners are in place.
        updateWidget();
    }
    
    @Override
    public void enterEditMode(OnTouchListener onTouchL) {
        // Disable onClick listeners for setpoint buttons and icon
        ImageView icon = (ImageView) findViewById(IdRes.icon);
        TextView valUp = (TextView) findViewById(IdRes.setplus_button);
        TextView valDown = (TextView) findViewById(IdRes.setminus_button);
        // The click handling is turned off only when all three views are found.
        if (valUp != null && valDown != null && icon != null) {
            valUp.setClickable(false);
            valUp.setLongClickable(false);
            valDown.setClickable(false);
            valDown.setLongClickable(false);
            icon.setClickable(false);
            icon.setLongClickable(false);
        }
        // The parent's edit-mode handling runs after this widget's views stop reacting to clicks.
        super.enterEditMode(onTouchL);
    }
}
