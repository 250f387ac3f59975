/*
 * Binds a switch device to a list row whose controls are either a single toggle button or separate
 * On/Off buttons, plus an optional Pulse button. updateWidget pulls status and current power from
 * the device into the toggle, an on/off icon switcher and a power label. setupWidget sets the name
 * and refreshes the view, then wires click handlers that push the new state to the device and show
 * a toast. The configuration menu can flip between toggle and On/Off mode; that choice is saved in
 * default shared preferences and applied through setupSwitchMode. The three changeIcons overloads
 * restyle the on and off icon views, resizing them to a square of computeHeight() when it is
 * positive.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.galnono.common.AppResources;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.menu.CheckableItem;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.common.BgTextView;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.IHUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class WidgetSwitchList extends IHWidget {

    /**
     * Last status shown by updateWidget; a null device status is stored as false.
     */
    protected boolean valueToUse = false;

    public WidgetSwitchList(Context context) {
        super(context);
    }


    public WidgetSwitchList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void updateWidget() {
        DevSwitch d = (DevSwitch) mDevice;

        ToggleButton tb = (ToggleButton) findViewById(AppResources.IdRes.toggleButton);
        // getStatus() is a nullable Boolean, so an unknown status is shown as off rather than
        // being unboxed.
        if (d.getStatus() != null && d.getStatus()) {
            valueToUse = true;
        }
        else {
            valueToUse = false;
        }
        if (tb != null) {
            tb.setChecked(valueToUse);
        }

        TextView elecT = (TextView) findViewById(AppResources.IdRes.elec_value);
        ViewSwitcher vs = (ViewSwitcher) findViewById(AppResources.IdRes.iconswitcher);
        if (vs != null) {
            int pendingView;
            if (valueToUse) {
                // Child 1 normally shows the "on" icon and child 0 the "off" icon;
                // hasInvertedIcon() swaps them, so an on device with inverted icons shows child 0.
                pendingView = (hasInvertedIcon() ? 0 : 1);
            }
            else {
                pendingView = (hasInvertedIcon() ? 1 : 0);
            }

            // The switcher is touched only when the wanted child differs, so repeated refreshes
            // with an unchanged status leave it as it is.
            if (vs.getDisplayedChild() != pendingView) {
                vs.setDisplayedChild(pendingView);
            }
        }


        Double currW = d.getCurPower();
        // Starts empty, so a null power reading clears any previously shown value instead of
        // leaving it stale.
        String currWStr = "";
        if (currW != null) {
            currWStr = IHUtils.formatValueWithUnit(currW, d.getEnergyUnit());
        }
        if (elecT != null) {
            elecT.setText(currWStr);
        }

        updateUIElements();
        handleUnknownStatus();
    }


    @Override
    public void setupWidget() {
        // Set name
        TextView tv = (TextView) findViewById(AppResources.IdRes.device_name);
        tv.setText(mDevice.getName());

        // Runs before the listeners are attached, so the toggle already matches the device when
        // the first click arrives.
        updateWidget();

        final ToggleButton tb = (ToggleButton) findViewById(AppResources.IdRes.toggleButton);
        if (tb != null) {
            tb.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DevSwitch d = (DevSwitch) mDevice;
                    ToggleButton tb = (ToggleButton) v;
                    // A ToggleButton flips its own checked state before onClick runs, so
                    // isChecked() here is the state the user just asked for.
                    d.setStatusFromUI(tb.isChecked());

                    // The ON/OFF word in the toast comes from the same checked state that was sent
                    // to the device.
                    Toast.makeText(getContext(), getContext().getString(AppResources.StringRes.toast_switch, d.getName(), (tb.isChecked() ? "ON" : "OFF")), Toast.LENGTH_SHORT).show();
                }
            });
        }

        Button butOn = (Button) findViewById(AppResources.IdRes.buttonOn);
        if (butOn != null) {
            butOn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DevSwitch d = (DevSwitch) mDevice;
                    d.setStatusFromUI(true);

                    Toast.makeText(getContext(), getContext().getString(AppResources.StringRes.toast_switch, d.getName(), "ON"), Toast.LENGTH_SHORT).show();
                }
            });
        }

        Button butOff = (Button) findViewById(AppResources.IdRes.buttonOff);
        if (butOff != null) {
            butOff.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DevSwitch d = (DevSwitch) mDevice;
                    d.setStatusFromUI(false);

                    Toast.makeText(getContext(), getContext().getString(AppResources.StringRes.toast_switch, d.getName(), "OFF"), Toast.LENGTH_SHORT).show();
                }
            });
        }

        Button butPulse = (Button) findViewById(AppResources.IdRes.buttonPulse);
        if (butPulse != null) {
            butPulse.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DevSwitch d = (DevSwitch) mDevice;
                    d.sendPulseToBox();

                    Toast.makeText(getContext(), getContext().getString(AppResources.StringRes.toast_pulse, d.getName()), Toast.LENGTH_SHORT).show();
                }
            });
            // The pulse button is only ever made visible here, never hidden, so for non-pulseable
            // devices its visibility is whatever the layout declares.
            if (((DevSwitch) mDevice).isPulseable()) {
                butPulse.setVisibility(View.VISIBLE);
            }
        }


        // Runs last, after all listeners exist, to choose which of the toggle and On/Off buttons
        // are visible.
        setupSwitchMode(((DevSwitch) mDevice).isActionnable(), ((DevSwitch) mDevice).isToggle());
    }


    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        List<DialogItem> itemList = super.getConfigurationMenuItems();

        // The toggle/On-Off choice is offered only for devices that allow the control and that can
        // actually be switched.
        if (((DevSwitch) mDevice).isToggleControl() && ((DevSwitch) mDevice).isActionnable()) {
            itemList.add(new CheckableItem() {
                @Override
                public String getName(Context ctx) {
                    return ctx.getString(AppResources.StringRes.menu_switchtoggle);
                }

                @Override
                public boolean onClick(IHDevActivity ctx, View v) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
                    // isChecked reads the device's current toggle flag, so the new value is simply
                    // its inverse.
                    boolean newToggle = !isChecked(ctx, v);

                    SharedPreferences.Editor editor = settings.edit();
                    // The preference key is the device's unique id followed by "_TOGGLE"; commit()
                    // writes it synchronously before the device and the UI are updated.
                    editor.putBoolean(mDevice.getUniqueId() + "_TOGGLE", newToggle);
                    editor.commit();

                    ((DevSwitch) mDevice).setToggle(newToggle);
                    // newToggle is passed directly so the visible buttons change at once, without
                    // rebuilding the widget.
                    setupSwitchMode(((DevSwitch) mDevice).isActionnable(), newToggle);

                    return true;
                }

                @Override
                public boolean isChecked(Context ctx, View v) {
                    return ((DevSwitch) mDevice).isToggle();
                }
            });
        }

        return itemList;
    }

    @Override
    public void changeIcons(Bitmap newBmp, int type) {
        TextView iv = null;
        // Type 0 targets the off icon and type 2 the on icon; any other type finds no view and
        // does nothing.
        if (type == 0)
            iv = (TextView) findViewById(AppResources.IdRes.sw_value_off);
        else if (type == 2)
            iv = (TextView) findViewById(AppResources.IdRes.sw_value_on);

        if (iv != null) {
            // Resize if needed
            int iconHeight = computeHeight();
            // Keeps the icon square at computeHeight(); a non-positive height leaves the layout
            // size alone.
            if (iconHeight > 0 && iv.getLayoutParams().height != iconHeight) {
                iv.getLayoutParams().height = iconHeight;
                iv.getLayoutParams().width = iconHeight;
                iv.requestLayout();
            }

            iv.setBackgroundDrawable(new BitmapDrawable(getResources(), newBmp));
        }
    }


    @Override
    public void changeIcons(int iconId) {
        TextView ivOn = (TextView) findViewById(AppResources.IdRes.sw_value_on);
        TextView ivOff = (TextView) findViewById(AppResources.IdRes.sw_value_off);
        if (ivOn == null || ivOff == null) {
            return;
        }

        // listIcon is asked for variant 1 for the on view and variant 0 for the off view of the
        // same icon set.
        ivOn.setBackgroundResource(IHMain.listIcon(iconId, 1));
        ivOff.setBackgroundResource(IHMain.listIcon(iconId, 0));

        int iconHeight = computeHeight();
        // Since && binds tighter than ||, resizing is skipped when the height is not positive or
        // when both views already match it; if only one matches, both are rewritten.
        if (iconHeight <= 0 || ivOn.getLayoutParams().height == iconHeight
            && ivOff.getLayoutParams().height == iconHeight) {
            return;
        }
        ivOn.getLayoutParams().height = iconHeight;
        ivOn.getLayoutParams().width = iconHeight;
        ivOn.requestLayout();
        ivOff.getLayoutParams().height = iconHeight;
        ivOff.getLayoutParams().width = iconHeight;
        ivOff.requestLayout();
    }

    @Override
    public void changeIcons(String iconUrl) {
        BgTextView ivOn = (BgTextView) findViewById(AppResources.IdRes.sw_value_on);
        BgTextView ivOff = (BgTextView) findViewById(AppResources.IdRes.sw_value_off);
        if (ivOn == null || ivOff == null) {
            return;
        }

        int iconHeight = computeHeight();
        if (iconHeight > 0) {
            // resize(0, h) asks Picasso to scale to height h and keep the aspect ratio; the same
            // image is loaded into both the on and off views.
            Picasso.with(getContext())
                    .load(iconUrl)
                    .resize(0, iconHeight)
                    .into(ivOn);
            Picasso.with(getContext())
                    .load(iconUrl)
                    .resize(0, iconHeight)
                    .into(ivOff);
        } else {
            Picasso.with(getContext()).load(iconUrl).into(ivOn);
            Picasso.with(getContext()).load(iconUrl).into(ivOff);
        }

        if (iconHeight <= 0 || ivOn.getLayoutParams().height == iconHeight
                && ivOff.getLayoutParams().height == iconHeight) {
            return;
        }
        ivOn.getLayoutParams().height = iconHeight;
        ivOn.getLayoutParams().width = iconHeight;
        ivOn.requestLayout();
        ivOff.getLayoutParams().height = iconHeight;
        ivOff.getLayoutParams().width = iconHeight;
        ivOff.requestLayout();
    }

    /**
     * Does nothing unless all three of the toggle, On and Off views exist in the layout.
     */
    private void setupSwitchMode(boolean actionnable, boolean toggle) {
        View toggleB = findViewById(AppResources.IdRes.toggleButton);
        View onB = findViewById(AppResources.IdRes.buttonOn);
        View offB = findViewById(AppResources.IdRes.buttonOff);
        if (toggleB == null || onB == null || offB == null) {
            return;
        }

        if (actionnable) {
            // Switchable devices show either the single toggle (toggle mode) or the On/Off pair,
            // never both.
            toggleB.setVisibility(toggle ? View.VISIBLE : View.GONE);
            onB.setVisibility(toggle ? View.GONE : View.VISIBLE);
            offB.setVisibility(toggle ? View.GONE : View.VISIBLE);
        } else {
            // A device that cannot be switched keeps the toggle visible but disabled, so it only
            // reports status.
            toggleB.setVisibility(View.VISIBLE);
            toggleB.setEnabled(false);
            onB.setVisibility(View.GONE);
            offB.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_SWITCH.list;
    }
}
