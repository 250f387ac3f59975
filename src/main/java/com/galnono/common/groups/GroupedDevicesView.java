/*
 * Lays out a group screen holding the device list and the switch-all buttons. onFinishInflate
 * binds the list and themes its divider once the children exist. updateSwitchButtons, which needs
 * setGroup first, shows or hides the buttons from preferences and wires them to the group's
 * switches; GroupImageView calls it again after toggling the hide-global-actions flag.
 */
package com.galnono.common.groups;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galnono.common.common.IHApplication;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.AppResources;
import com.galnono.common.persist.AnalyticsTracker;

import java.util.ArrayList;

/**
 * Group screen layout. Composed of a device list
 * and two buttons for "Switch All".
 */

public class GroupedDevicesView extends LinearLayout {

    public ListView listView;
    private IHGroup group;
    private Context context = null;

    public GroupedDevicesView(Context context) {
        super(context);
        this.context = context;
    }

    public GroupedDevicesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setGroup(IHGroup group) { this.group = group; }
    public IHGroup getGroup() { return this.group; }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // This runs after inflation because the list child does not exist earlier; the divider
        // comes from the current theme held by IHMain.
        this.listView = (ListView) findViewById(AppResources.IdRes.devlist);
        IHApplication app = (IHApplication)this.getContext().getApplicationContext();

        // Divider from the current theme.
        listView.setDivider(this.context.getResources().getDrawable(
                app.getIHMain().mCurTheme.getDividerResource()));
    }
    
    public void updateSwitchButtons() {
        // Handle "ALL ON" / "ALL OFF" buttons.
        final Button allOff = (Button)findViewById(AppResources.IdRes.btn_switch_all_off);
        final Button allOn = (Button)findViewById(AppResources.IdRes.btn_switch_all_on);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Hidden switches are included only when SHOW_HIDDEN_DEVICES is true; with no switches the
        // buttons are left as they were, keeping any earlier visibility and listener.
        final ArrayList<IHDevice> switches = group.getDevicesByClass(DevSwitch.class, prefs.getBoolean("SHOW_HIDDEN_DEVICES", false));
        if(switches != null && switches.size() > 0) {
            boolean no_global_act = prefs.getBoolean(this.group.getUniqueId()+"_HIDDEN_GLOB_ACT", false);
            if(allOff != null) {
                // The buttons are GONE, not just invisible, when "<groupId>_HIDDEN_GLOB_ACT" is
                // set, so they free their layout space.
                allOff.setVisibility(no_global_act ? View.GONE : View.VISIBLE);
                allOff.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsTracker.getInstance().trackSwitchAll();
                        // The listener uses the list captured when updateSwitchButtons ran, so
                        // switches added to the group later are not covered until it runs again; a
                        // layout missing either button simply skips it.
                        for (final IHDevice sw : switches) {
                            ((DevSwitch) sw).setStatusFromUI(false);
                        }
                    }
                });
            }
            if(allOn != null) {
                allOn.setVisibility(no_global_act ? View.GONE : View.VISIBLE);
                allOn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    AnalyticsTracker.getInstance().trackSwitchAll();
                    for (final IHDevice sw : switches) {
                        ((DevSwitch) sw).setStatusFromUI(true);
                    }
                    }
                });
            }
        }
    }
}
