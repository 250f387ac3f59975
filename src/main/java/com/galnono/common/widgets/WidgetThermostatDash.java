/*
 * Dashboard tile for a thermostat that shows the current temperature, the setpoint at the current
 * index, and the mode. setupWidget runs the parent setup and, in live mode, attaches listeners.
 * The mode button opens the mode dialog for mode-capable devices, the plus and minus buttons
 * change the setpoint after any needed confirmation, and the icon opens a ThermostatDialog. It
 * then calls updateWidget. updateWidget fills the texts and caches modeButton, which enterEditMode
 * later uses when it turns off all click handling before handing over to the parent.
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

public class WidgetThermostatDash extends AWidgetThermostat {

    /**
     * Log tag used when an update throws.
     */
    private static final String TAG = "IH_WidgetThermostatDash";
    public static int WIDGET_LAYOUTRESOURCE = LayoutRes.widget_thermostat_dash;
    public static int WIDGET_DESCRIPTION = StringRes.widget_thermostat_dash_desc;
    protected boolean valueToUse = false;
    /**
     * Cached by updateWidget; it stays null if updateWidget has only returned early through the
     * layout-editor check.
     */
    private TextView modeButton;
    
    public WidgetThermostatDash(Context ctx, AttributeSet as) {
        super(ctx, as);
    }
    
    @Override
    public void updateWidget() {
        // isInEditMode is Android's layout-tool preview check and is unrelated to enterEditMode
        // below.
        if (this.isInEditMode()) {
            return;
        }
        TextView temp = (TextView) findViewById(IdRes.temp_text);
        TextView setpoint = (TextView) findViewById(IdRes.setpoint_text);
        View modeLayout = findViewById(IdRes.mode_layout);
        View tempLayout = findViewById(IdRes.temp_layout);
        modeButton = (TextView) findViewById(IdRes.mode_button);
        
        // Demo mode writes only the sample temperature; setpoint and mode views keep their layout
        // values.
        if (this.isDemoMode) {
            temp.setText("Temp : 12.9°C");
        } else {
            // Any exception during the update is logged, not rethrown, so the views may be left
            // partly updated.
            try {
                if (mDevice == null) {
                    return;
                }
                DevThermostat curDev = (DevThermostat) mDevice;
                
                Double val = curDev.getCurTemp();
                // A missing current temperature hides the whole temperature layout, while the
                // setpoint row still shows.
                if (val != null) {
                    tempLayout.setVisibility(View.VISIBLE);
                    temp.setText(String.format("%.1f", val) + curDev.getUnit(1).getValue());
                } else {
                	tempLayout.setVisibility(View.GONE);
                }
                
                // The setpoint shown is the one at the parent's current index, which is the same
                // index the plus and minus buttons change.
                Double setpt = curDev.getSetPoint(getCurrentSetPointIndex());
                if (setpt != null) {
                    setpoint.setText(String.format("%.1f", setpt) + curDev.getUnit(1).getValue());
                } else {
                	setpoint.setText("??");
                }

                // The mode row shows only when the device supports modes and currently reports
                // one.
                if (!curDev.isModeCapable() || curDev.getMode() == null) {
                	modeLayout.setVisibility(View.GONE);
                } else {
                	modeLayout.setVisibility(View.VISIBLE);
                	// The mode label comes from the mode's getSmartName, given the activity.
                	modeButton.setText("Mode : " + curDev.getMode().getSmartName(activity));
                }
                
                updateUIElements();
                // The unknown-status handling is driven by the device's own flag.
                handleUnknownStatus(mDevice.isStatusUnknown());
            } catch (Exception e) {
                IHUtils.logErrorWithThrowable(TAG, "Error updating thermostat dash widget", e);
            }
        }
    }
    
    @Override
    public void setupWidget() {
        super.setupWidget();
        
        // dt can be null; only the mode listener checks it, while the other listeners read mDevice
        // when clicked.
        final DevThermostat dt = (DevThermostat) mDevice;
        TextView mode = (TextView) findViewById(IdRes.mode_button);
        TextView valUp = (TextView) findViewById(IdRes.setplus_button);
        TextView valDown = (TextView) findViewById(IdRes.setminus_button);
        ImageView icon = (ImageView) findViewById(IdRes.icon);
        
        // Listeners are attached only in live mode and only when both setpoint buttons exist; the
        // icon and mode views are assumed present.
        if (!this.isDemoMode && valUp != null && valDown != null) {
            // Only set onClick listeners in live mode
            
        	if (dt != null && dt.isModeCapable()) {
	            mode.setOnClickListener(new OnClickListener(){
	                @Override
	                public void onClick(View arg0) {
	                	trackWidgetAction();
	                    IHUtils.showThermostatModeDialog(activity, dt);
	                }
	            });
        	}
            
            valUp.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The change runs in performAction after any confirmation the parent requires;
                    // cancelling leaves the setpoint as it is.
                    askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                        @Override
                        public void performAction() {
                            trackWidgetAction();
                            // true is passed for the plus button and false for the minus button,
                            // always at the index currently shown.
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
                    // The dialog is built at click time, so it uses whatever device is attached
                    // then.
                    ThermostatDialog thDlog = new ThermostatDialog(WidgetThermostatDash.this.activity, (DevThermostat) WidgetThermostatDash.this.mDevice);
                    thDlog.show();
                    trackWidgetAction();
                }
            });
            icon.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The long press is forwarded to the widget itself, so the icon triggers the
                    // tile's own long-press handling; returning true consumes the event.
                    performLongClick();
                    return true;
                }
            });
        }
        
    	// Runs after the listeners are attached; it also assigns modeButton for enterEditMode.
    	updateWidget();
    }
        
    @Override
    public void enterEditMode(OnTouchListener onTouchL) {
    	// Guarded because modeButton is only set once updateWidget gets past its layout-editor
    	// check.
    	if (modeButton != null) {
    		modeButton.setClickable(false);
    		modeButton.setLongClickable(false);
    	}
            // Disable onClick listeners for setpoint buttons and icon
            ImageView icon = (ImageView) findViewById(IdRes.icon);
            TextView valUp = (TextView) findViewById(IdRes.setplus_button);
            TextView valDown = (TextView) findViewById(IdRes.setminus_button);
            // The click handling is turned off only if all three views are found.
            if (valUp != null && valDown != null && icon != null) {
                valUp.setClickable(false);
                valUp.setLongClickable(false);
                valDown.setClickable(false);
                valDown.setLongClickable(false);
                icon.setClickable(false);
                icon.setLongClickable(false);
            }
        // The parent's edit-mode handling runs after this widget's own click handling is disabled.
        super.enterEditMode(onTouchL);
    }
    
}
