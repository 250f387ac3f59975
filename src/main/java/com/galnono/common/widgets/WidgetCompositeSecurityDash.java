/*
 * Shows one on/off icon, a last-event time and an optional flashing red background for a group of
 * security sensors the user picks. onAttachedToWindow reads the widget params (the JSON device
 * list under "devs", the flash flag, the name and the icons) and registers as observer on each
 * sensor. It then calls updateWidget and starts a 30-second ticker. updateWidget folds all sensors
 * into one "on" flag and the newest trip date, and starts or stops a flashing loop that toggles a
 * lazily built TransitionDrawable between the normal background and the theme's alarm background.
 * mFlashing, redBack and mTransition are shared by that loop and reset on detach or focus loss,
 * while configure rewrites "devs" and reloads the dashboard definitions.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconCheckableItem;
import com.galnono.common.common.DeviceSelectDialog;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.IHDevice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Composite: a simple on/off view of multiple Security Sensors.
 */
public class WidgetCompositeSecurityDash extends IHDashCompositeWidget implements ICustomizableIcon, IWidgetConfigurable {

    private static final String TAG = "IH_WidgetCompositeSecurityDash";

    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_compo_security_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_compo_security_dash_desc;

    /**
     * Param key for the flash option; only the exact value "false" turns flashing off, and any
     * other or missing value leaves it on.
     */
    private static final String PARAM_FLASHALERT = "flashalert";

    /**
     * Duration in ms of each color fade; the flashing loop re-posts every FLASHDELAY + 600 ms, so
     * with 800 a full tick is 1400 ms and each color holds about 600 ms after its fade ends.
     */
    private static int FLASHDELAY = 800;

    /**
     * True while the background is on, or fading to, the alarm color; each tick of the loop flips
     * it.
     */
    private boolean redBack = false;
    /**
     * Keeps a second flashing loop from being started; set when the loop is first posted and
     * cleared when it stops or the view detaches.
     */
    private boolean mFlashing = false;
    /**
     * Built on first use by animateBackground and dropped on focus loss, so that it is rebuilt
     * from whatever background is in place at that time.
     */
    private TransitionDrawable mTransition = null;
    private boolean mFlashAlerts = true;


    public WidgetCompositeSecurityDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * MAIN WIDGET UPDATE
     */
    @Override
    public void updateWidget() {
        // ------------ Last event date detector
        Date lastEvent = null;
        // Set if at least one sensor reads as on: the tripped flag is compared with invertIcons,
        // so with invertIcons false "on" means tripped and with invertIcons true it means not
        // tripped.
        boolean anyOn = false;
        if (mDevices.size() > 0) {
            for (IHDevice dev : mDevices) {
                // Starts from the newest date found so far, so a device that is not an
                // ASecuritySensor leaves lastEvent unchanged.
                Date newEvt = lastEvent;
                if (dev instanceof ASecuritySensor) {
                    anyOn = (((ASecuritySensor) dev).isTripped() != invertIcons) || anyOn;
                    newEvt = ((ASecuritySensor) dev).getLastTrip();
                    if (lastEvent != null) {
                        // Keeps the later of the two dates, or the old one when this sensor has no
                        // trip date; e.g. a running 10:00 against a trip at 09:30 keeps 10:00,
                        // while a trip at 10:15 replaces it.
                        newEvt = newEvt == null ? lastEvent : newEvt.after(lastEvent) ? newEvt : lastEvent;
                    }
                }
                lastEvent = newEvt;
            }

            final ViewSwitcher icontrois = (ViewSwitcher) findViewById(AppResources.IdRes.iconswitcher);
            if (icontrois != null) {
                // Child 0 of the switcher is the "on" icon and child 1 the "off" icon; the child
                // is only switched when it differs from the one shown.
                int targetIconVal = anyOn ? 0 : 1;
                if (icontrois.getDisplayedChild() != targetIconVal)
                    icontrois.setDisplayedChild(targetIconVal);
            }

            // Falls back to the "unknown" text when no sensor has a trip date.
            String lastRefresh = getResources().getString(AppResources.StringRes.unknown);
            if (lastEvent != null) {
                // Relative time text with a one-second minimum step and a one-day limit past which
                // the date itself is shown; the ticker refreshes it as time passes.
                lastRefresh = DateUtils.getRelativeDateTimeString(getContext(), lastEvent.getTime(),
                        DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            }
            TextView alarmVal = (TextView) findViewById(AppResources.IdRes.sensor_value);
            alarmVal.setText(getResources().getString(AppResources.StringRes.menu_last) + " " + lastRefresh);
            // With flash alerts off, neither start nor stop is called, so the background is left
            // as it is.
            if (mFlashAlerts) {
                if(anyOn) {
                    startTrippedAnimation();
                } else {
                    stopTrippedAnimation();
                }
            }

        } else if (isDemoMode()) {
            // Demo mode with no devices only shows the placeholder text.
            TextView alarmVal = (TextView) findViewById(AppResources.IdRes.sensor_value);
            alarmVal.setText(getResources().getString(AppResources.StringRes.menu_last) + " " +
                    getResources().getString(AppResources.StringRes.unknown));
        }
    }


    // ------------
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        setupWidget();

        if (mParams != null) {
            if (mParams.get(PARAM_FLASHALERT) != null &&
                    mParams.get(PARAM_FLASHALERT).equals("false"))
                mFlashAlerts = false;

            // Multiple devices
            if (mParams.get("devs") != null) {
                // Parse list
                ObjectMapper jsonmapper = IHUtils.createJsonMapper();
                List<String> compolist;
                try {
                    // "devs" holds a JSON array of device unique IDs as written by configure; a
                    // malformed value is logged and no devices are added.
                    compolist = jsonmapper.readValue(mParams.get("devs"), new TypeReference<List<String>>() {});
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG,"Could not read list of composite sw", e);
                    compolist = null;
                }
                // Add devices
                if (compolist != null) {
                    for (String devId : compolist) {
                        // Find device
                        IHApplication ihApp = (IHApplication) getContext().getApplicationContext();
                        IHMain ihMain = ihApp.getIHMain();
                        IHDevice dev = ihMain.findDeviceFromUniqueID(devId);

                        // Only IDs that resolve to an ASecuritySensor are kept; unknown IDs and
                        // other device types are dropped without a log.
                        if (dev != null && dev instanceof ASecuritySensor) {
                            IHUtils.logDebug(TAG, "Adding device to composite : " + dev.getName());
                            mDevices.add((ASecuritySensor) dev);
                            // Each observer registered here is removed in onDetachedFromWindow, or
                            // in configure when the selection changes.
                            dev.addObserver(this);
                        }
                    }
                }
            }

            if (mParams.get("name") != null) {
                mName = mParams.get("name");
            }
        }

        // If the widget already has focus, focus handling runs now, which also calls updateWidget.
        if (hasFocus)
            onWidFocusGet();

        // Outside demo mode, an empty device list shows the unavailable message instead of
        // applying icons.
        if (!isDemoMode && mDevices.size() == 0) {
            IHUtils.logWarning(TAG,"No associated security sensor");
            unavailableWidget(AppResources.StringRes.msg_dash_compsec_devices);
        } else {
            DashWidgetDef widgetDef = getDashWidgetDef();
            if (widgetDef != null) {
                // A resource icon takes precedence over a custom icon file; with neither, the
                // layout's own icons stay.
                if (widgetDef.iconRsc != null && widgetDef.iconRsc >= 0) {
                    changeIcons(getDashWidgetDef().iconRsc);
                } else if (widgetDef.iconFile != null && !widgetDef.iconFile.equals("")) {
                    setAllCustomIcons();
                }
            }
        }

        // Name
        final TextView devname = (TextView) findViewById(AppResources.IdRes.device_name);
        if (devname != null) {
            if (!isDemoMode && mName != null) {
                devname.setText(mName);
            } else {
                // Demo mode, or no configured name, shows a fixed label.
                devname.setText("Composite Security");
            }
        }
        // Show name?
        if (mParams != null && mParams.get("showname") != null &&
                mParams.get("showname").equals("false")) {
            View namerl = findViewById(AppResources.IdRes.device_name);
            if (namerl != null) namerl.setVisibility(View.GONE);
        }


        if (!isDemoMode) {
            // Tapping opens a dialog over the current device list; no click handler is set in demo
            // mode.
            setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new CompositeSecurityDialog(activity, mDevices, invertIcons).show();
                }
            });
        }

        // First render, then the ticker, which calls updateWidget again at once and then every 30
        // s; demo mode gets no ticker.
        updateWidget();
        if (!isDemoMode())
            mTicker.run();
    }


    /**
     * Last events time update (not too often)
     */
    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            onTimeUpdate();
            // postAtTime expects a time on the uptime clock, hence uptimeMillis; the next run is
            // 30 s from now, and onDetachedFromWindow removes the pending one.
            final long start = SystemClock.uptimeMillis();
            final long next = start + (30 * 1000);
            getHandler().postAtTime(mTicker, next);
        }
    };

    private void onTimeUpdate() {
        updateWidget();
    }

    /**
     * An alert is fired
     * (alarm event)
     */
    protected void startTrippedAnimation() {
        // getHandler is null while the view is not attached; then nothing starts and mFlashing
        // stays false, so a later update can still start the loop.
        Handler handler = getHandler();
        if (handler != null) {
            // A flashing loop already running is left alone, so repeated updateWidget calls
            // while tripped neither stack loops nor speed up the flashing.
            if (!mFlashing) {
                mFlashing = true;
                // Removing before posting keeps at most one pending tick.
                handler.removeCallbacks(mAnimTicker);
                handler.post(mAnimTicker);
            }
        }
    }

    protected void stopTrippedAnimation() {
        Handler handler = getHandler();
        if (handler != null) {
            handler.removeCallbacks(mAnimTicker);
        }
        mFlashing = false;
        // Fades back from the alarm color only when it is showing, which leaves redBack false
        // afterwards.
        if (redBack)
            animateBackground(false);
    }

    /**
     * Transition flashing animation ticker
     */
    private final Runnable mAnimTicker = new Runnable() {
        @Override
        public void run() {
            // Each tick flips the target, so ticks alternate between fading to red and fading
            // back.
            animateBackground(!redBack);
            Handler handler = getHandler();
            if (handler != null && mAttached) {
                // Re-posting stops once the view is detached or has no handler; mFlashing is then
                // cleared so startTrippedAnimation can restart the loop.
                handler.postDelayed(mAnimTicker, FLASHDELAY + 600);
            } else {
                mFlashing = false;
            }
        }
    };

    /**
     * Create a color transition
     *
     * @param toRed :: true to animate to red!
     */
    private void animateBackground(boolean toRed) {
        final View bg = findViewById(AppResources.IdRes.dashwidget_bg);

        if (mTransition == null) {
            Resources res = getContext().getResources();
            Drawable newback = res.getDrawable(mIHm.mCurTheme.getAlarmBackgroundResource());
            int padding = (int) IHUtils.dpToPx(getContext(), 5);

            // The first layer is the current background; if that is already a TransitionDrawable
            // from an earlier build, its first layer is taken instead, so transitions are not
            // nested.
            Drawable origback = bg.getBackground();
            if (origback instanceof TransitionDrawable) {
                origback = ((TransitionDrawable) origback).getDrawable(0);
            }

            Drawable[] drawables = new Drawable[2];
            drawables[0] = origback;
            drawables[1] = newback;
            mTransition = new TransitionDrawable(drawables);

            bg.setBackgroundDrawable(mTransition);


            // Padding is set again after the swap, since setting a background drawable can replace
            // the view's padding with the drawable's own.
            bg.setPadding(padding, padding, padding, padding);
        }

        if (toRed) {
            // Both directions run over FLASHDELAY ms; reverseTransition fades from the alarm layer
            // back to the first layer.
            mTransition.startTransition(FLASHDELAY);
        } else {
            mTransition.reverseTransition(FLASHDELAY);
        }
        redBack = toRed;
    }


    // -------------- Menu
    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        List<DialogItem> menuItems = super.getConfigurationMenuItems();
        // Adds a checkable flash-alerts entry whose state is read from the saved widget params,
        // not from mFlashAlerts.
        menuItems.add(new IconCheckableItem() {
            @Override
            public String getName(Context ctx) {
                return ctx.getString(AppResources.StringRes.menu_flashalerts);
            }
            @Override
            public boolean onClick(IHDevActivity ctx, View view) {
                // Stores the opposite of the current state: a checked item saves "false" and an
                // unchecked one saves "true", then the definitions are saved and reloaded.
                setDashWidgetParam(PARAM_FLASHALERT, isChecked(ctx, view) ? "false" : "true");
                saveAndReloadDashDefs();
                return true;
            }
            @Override
            public boolean isChecked(Context ctx, View view) {
                DashWidgetDef def = getDashWidgetDef();
                if (def != null) {
                    String val = def.params.get(PARAM_FLASHALERT);
                    if (val != null && val.equals("false"))
                        return false;
                }
                // A missing definition, or a value that is missing or not "false", counts as
                // checked, matching the default mFlashAlerts = true.
                return true;
            }
            @Override
            public int getIconResource() {
                return AppResources.DrawableRes.ic_wb_sunny_black_48dp;
            }
        });
        return menuItems;
    }

    // ----------------
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleared so that a later attach can start the flashing loop again.
        mFlashing = false;
        if (getHandler() != null) { // a ListView row can be detached without having been attached
            getHandler().removeCallbacks(mAnimTicker);
            getHandler().removeCallbacks(mTicker);
        }
        // Remove listener
        if (mDevices != null) {
            for (IHDevice dev : mDevices) {
                dev.deleteObserver(this);
            }
        }
    }

    // ------------- CUSTOM ICONS
    /**
     * @param paramInt : new icon RSC id
     */
    @Override
    public void changeIcons(int paramInt) {
        if (iconUnChanged(paramInt))
            return;
        ImageView iconON = (ImageView) findViewById(AppResources.IdRes.icon_trip);
        ImageView iconOFF = (ImageView) findViewById(AppResources.IdRes.icon_notrip);
        if (iconON != null && iconOFF != null) {
            // Variant 1 of the dash icon goes to the tripped view and variant 0 to the untripped
            // one.
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(paramInt, 1)).noFade().into(iconON);
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(paramInt, 0)).noFade().into(iconOFF);
        }
    }

    @Override
    public void changeIcons(Uri paramUri, int paramInt) {
        if (iconUnChanged(paramUri, paramInt))
            return;
        ImageView iconview = null;
        // Index 1 or 2 loads into the tripped view and 0 into the untripped one; any other index,
        // or a null URI, loads nothing.
        if (paramInt == 1 || paramInt == 2)  iconview = (ImageView) findViewById(AppResources.IdRes.icon_trip);
        else if (paramInt == 0)              iconview = (ImageView) findViewById(AppResources.IdRes.icon_notrip);

        if (iconview != null && paramUri != null) {
            mIHm.getDashIconsPicassoDownloader().load(paramUri).noFade().into(iconview);
        }
    }

    @Override
    public void changeIconDefault() {
        // The default is the door dash icon of the current icon set.
        changeIcons(mIHm.mCurIcons.DEV_DOOR.dash);
    }


    // ---------------- COMPOSITE UTILS
    /**
     * Config composite : launch dev select dialog with existing values
     */
    @Override
    public void configure() {
        // The dialog gets ASecuritySensor.class and the unique IDs of the current sensors as its
        // preselection.
        ArrayList<String> initSelect = new ArrayList<String>();
        for(IHDevice dev : mDevices) initSelect.add(dev.getUniqueId());

        DeviceSelectDialog sd = new DeviceSelectDialog(activity, ASecuritySensor.class, initSelect);
        sd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                DeviceSelectDialog dsd = (DeviceSelectDialog) dialogInterface;
                // A cancelled dialog or a null selection changes nothing.
                if (dsd.isValidated() && dsd.getSelection() != null) {
                    IHApplication app = (IHApplication) getContext().getApplicationContext();
                    IHMain ihm = app.getIHMain();
                    // Clear old
                    for(IHDevice dev : mDevices) {
                        // Each old sensor's connector focus count is lowered and its observer
                        // removed before the list is rebuilt.
                        dev.getConnector().decreaseFocusCount();
                        dev.deleteObserver(WidgetCompositeSecurityDash.this);
                    }
                    mDevices.clear();
                    // Refresh new list
                    for (String devId : dsd.getSelection()) {
                        IHDevice iDev = ihm.findDeviceFromUniqueID(devId);
                        if (iDev != null) {
                            if (iDev instanceof ASecuritySensor) {
                                // New sensors are added here without an addObserver call.
                                mDevices.add((ASecuritySensor) iDev);
                            }
                        }
                    }
                    // Save param
                    ObjectMapper jsonMapper = IHUtils.createJsonMapper();
                    try {
                        // The full selection is saved as JSON under "devs", the key read in
                        // onAttachedToWindow, including IDs that did not resolve to a sensor
                        // above.
                        setDashWidgetParam("devs", jsonMapper.writeValueAsString(dsd.getSelection()));
                    } catch (Exception e) {
                        IHUtils.logWarningWithThrowable(TAG,"Could not write composite list", e);
                    }
                    saveAndReloadDashDefs();
                }
            }
        });
        sd.show();
    }

    @Override
    public void onWidFocusLost() {
        super.onWidFocusLost();
        // Switch off flashing because not visible anymore
        stopTrippedAnimation();
        // Dropped so that the next flash rebuilds it from the background in place at that time.
        mTransition = null;
    }

    @Override
    public void onWidFocusGet() {
        super.onWidFocusGet();
        // Regaining focus refreshes the icon, the text and the flashing state at once.
        updateWidget();
    }

}
