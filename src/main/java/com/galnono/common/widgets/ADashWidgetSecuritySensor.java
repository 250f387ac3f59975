/*
 * Shows a security sensor on a dashboard with several parts: a two-icon switcher for tripped
 * versus idle, a last-trip or open/closed line, an optional arm/bypass button and a red background
 * that flashes while the sensor reads as tripped. updateWidget drives all of these from the device
 * state. It is called at the end of setupWidget, from onWidFocusGet and by the host. The flash and
 * the last-trip text are kept going by two Runnables posted on the view's Handler; the 30-second
 * ticker starts in onAttachedToWindow, and both are removed in onDetachedFromWindow. The
 * flash-alert switch is kept as a widget parameter, read in setupWidget and edited from the
 * configuration menu.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.PinCheckDialog;
import com.galnono.common.common.PinResultListener;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconCheckableItem;
import com.galnono.common.menu.TextItem;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Dashboard widget for a security sensor.
 */
public abstract class ADashWidgetSecuritySensor extends IHDashDeviceWidget implements ICustomizableIcon {
    private static final String TAG = "IH_ADashWidgetSecuritySensor";
    private static final String PARAM_FLASHALERT = "flashalert";
    /**
     * True after the last animateBackground call went to red; stopTrippedAnimation uses it to
     * reverse only a red background, and mAnimTicker flips it on each tick.
     */
    private boolean redBack = false;
    /**
     * Set while an mAnimTicker chain is posted; it stops startTrippedAnimation from stacking
     * chains and is cleared whenever the chain ends or is removed.
     */
    private boolean mFlashing = false;
    /**
     * Duration in ms of each cross-fade. The flash tick adds 600 ms, so a fade takes 800 ms, the
     * colour holds for 600 ms, and a full red-and-back cycle lasts 2800 ms.
     */
    private static int FLASHDELAY = 800;
    /**
     * Built lazily by animateBackground and dropped in onWidFocusLost, so the next flash rebuilds
     * it from the view's current background.
     */
    private TransitionDrawable mTransition = null;
    /**
     * Defaults to true; only the exact parameter value "false" turns it off.
     */
    private boolean mFlashAlerts = true;

    /**
     * Handler for time updates
     */
    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            onTimeUpdate();
            long now = SystemClock.uptimeMillis();
            // Reschedules itself 30 s ahead on the uptime clock, so the relative last-trip text
            // keeps moving forward until onDetachedFromWindow removes the callback.
            final long next = now + (30 * 1000);
            getHandler().postAtTime(mTicker, next);
        }
    };

    /**
     * Handler for trip animations.
     */
    private final Runnable mAnimTicker = new Runnable() {
        @Override
        public void run() {
            // Flips the background on each tick, so the fades alternate between going to red and
            // coming back.
            animateBackground(!redBack);
            Handler h = getHandler();
            // The chain continues only while a Handler exists and mAttached is set; otherwise
            // mFlashing is cleared so a later startTrippedAnimation can post a fresh chain.
            if ((h != null) && (mAttached)) {
                h.postDelayed(mAnimTicker, FLASHDELAY + 600);
            } else {
                mFlashing = false;
            }
        }
    };

    /**
     * Constructor
     *
     * @param context Context.
     * @param attrs   Attributes.
     */
    public ADashWidgetSecuritySensor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateWidget() {
        if (mDevice != null && (validateDevice(mDevice))) {
            ASecuritySensor sd = (ASecuritySensor) mDevice;

            // Update Icons.
            ViewSwitcher img = findViewById(AppResources.IdRes.iconswitcher);
            if (img != null) {
                // Child 0 is shown when isTripped differs from invertIcons, and child 1 otherwise;
                // for example, a tripped sensor with inverted icons shows child 1.
                // setDisplayedChild is skipped when the index already matches.
                int index = 1;
                if (sd.isTripped()) {
                    index = invertIcons ? 1 : 0;
                } else {
                    index = invertIcons ? 0 : 1;
                }
                if (img.getDisplayedChild() != index) {
                    img.setDisplayedChild(index);
                }
            }

            // Trip animation.
            if ( mFlashAlerts ) {
                // Uses the same condition as icon child 0, so the flash matches the tripped icon;
                // with flash alerts off, neither start nor stop is called here.
                if ((sd.isTripped() != invertIcons)) {
                    startTrippedAnimation();
                } else {
                    stopTrippedAnimation();
                }
            }

            // Update last trip
            updateLastTripDate();

            // Arm/Bypass button
            if (((ASecuritySensor) mDevice).isArmable()) {
                // The button label follows the reported armed state only for armable sensors;
                // setupWidget hides the button for the others.
                updateArmButton();
            }

            // Update common UI wid elements.
            updateUIElements();

        } else if (isDemoMode()) {
            // In demo mode with no valid device, only the value line is filled, with the
            // last-unknown text.
            TextView txt = findViewById(AppResources.IdRes.sensor_value);
            txt.setText(getResources().getString(AppResources.StringRes.menu_last)
                    + " " + getResources().getString(AppResources.StringRes.unknown));
        }
    }

    /**
     * Update the "Last trip" field.
     */
    private void updateLastTripDate() {
        ASecuritySensor sd = (ASecuritySensor) mDevice;
        String lastTrip = null;
        try {
            if (sd != null) {
                Date dateTrip = sd.getLastTrip();
                if (dateTrip != null) {
                    // Relative time with second resolution; DAY_IN_MILLIS as the transition
                    // resolution makes trips older than a day show as an absolute date and time
                    // instead of an elapsed span.
                    lastTrip = getResources().getString(AppResources.StringRes.menu_last) + " "
                            + DateUtils.getRelativeDateTimeString(getContext(),
                            dateTrip.getTime(),
                            DateUtils.SECOND_IN_MILLIS,
                            DateUtils.DAY_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE);
                } else {
                    // Without a recorded trip date, the line shows the open or closed status,
                    // using the same tripped/inverted test as the icons.
                    lastTrip = mIHm.getContext().getString((sd.isTripped() != invertIcons) ? AppResources.StringRes.status_opened : AppResources.StringRes.status_closed);
                }
                TextView txt = findViewById(AppResources.IdRes.sensor_value);
                txt.setText(lastTrip);
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so a bad date does not stop the rest of
            // updateWidget.
            IHUtils.logErrorWithThrowable(TAG, "Error displaying lasttrip date", e);
        }
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        // Only a parameter equal to "false" disables flashing; a missing or any other value keeps
        // the default of true.
        if (mParams != null && mParams.get(PARAM_FLASHALERT) != null) {
            // By default, mFlashAlerts is true
            if (mParams.get(PARAM_FLASHALERT).equals("false")) {
                mFlashAlerts = false;
            }
        }

        // Arm / Bypass button
        Button armButton = findViewById(AppResources.IdRes.arm_button);
        if (armButton != null) {
            if (mDevice != null && ((ASecuritySensor) mDevice).isArmable()) { // only for armable devices..

                armButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final ASecuritySensor ss = (ASecuritySensor) mDevice;
                        // The label is switched to the requested state at click time, before any
                        // PIN check; the next updateWidget resets it from the device's armed state
                        // through updateArmButton.
                        armButton.setText(getContext().getString(ss.isArmed() ? AppResources.StringRes.armbutton_bypassed : AppResources.StringRes.armbutton_armed));
                        // A PIN is asked for when disarming an armed sensor that has isPinToDisarm
                        // set, or when arming a bypassed one that has isPinToArm set.
                        if ((ss.isArmed() && ss.isPinToDisarm()) || (!ss.isArmed() && ss.isPinToArm())) {
                            // Need PIN

                            PinCheckDialog pinCheck = new PinCheckDialog(activity);
                            pinCheck.setResultListener(new PinResultListener() {
                                @Override
                                public void onResult(boolean validated, String enteredPin) {
                                    if (validated) {
                                        // The target state is read again when the dialog reports
                                        // back, and the entered PIN is passed along with the
                                        // request.
                                        final boolean arm = !ss.isArmed();
                                        ss.setArmedFromUI(arm, enteredPin);
                                        Toast.makeText(getContext(), getContext().getString(arm ? AppResources.StringRes.toast_arm : AppResources.StringRes.toast_bypass, mDevice.getName()), Toast.LENGTH_SHORT).show();

                                    }
                                }
                            });
                            // trackWidgetAction after the if/else runs once per click on either
                            // branch, whatever the PIN result.
                            pinCheck.show();

                        } else {
                            // no PIN, proceed.
                            final boolean arm = !ss.isArmed();
                            ss.setArmedFromUI(arm);
                            // The toast announces the requested state.
                            Toast.makeText(getContext(), getContext().getString(arm ? AppResources.StringRes.toast_arm : AppResources.StringRes.toast_bypass, mDevice.getName()), Toast.LENGTH_SHORT).show();
                        }

                        // Track widget usage statistics
                        trackWidgetAction();
                    }
                });
            } else {
                // A non-armable sensor, or a missing device, hides the button entirely.
                armButton.setVisibility(View.GONE);
            }
        }


        // Do first update in any case
        updateWidget();
    }

    /**
     * Sets the label from the device's current armed state. updateWidget calls it for armable
     * sensors, which replaces any label set at click time.
     */
    private void updateArmButton() {
        Button armButton = findViewById(AppResources.IdRes.arm_button);
        if (armButton != null) {
            if (mDevice != null) {
                armButton.setText(getContext().getString(((ASecuritySensor) mDevice).isArmed() ? AppResources.StringRes.armbutton_armed : AppResources.StringRes.armbutton_bypassed));
            }
        }
    }

    /**
     * Handle time updates (e.g. please update your "since last trip" date field).
     */
    private void onTimeUpdate() {
        // Only the last-trip text depends on the clock, so it is all the ticker refreshes.
        updateLastTripDate();
    }

    /**
     * Start flashing background.
     */
    protected void startTrippedAnimation() {
        Handler h = getHandler();
        if (h != null) {
            // A flash chain already running is left alone, so updateWidget calling this on every
            // update neither stacks chains nor speeds up the flashing.
            if (!mFlashing) {
                mFlashing = true;
                // Clears any stale tick before posting, so only the new chain is pending.
                h.removeCallbacks(mAnimTicker);
                h.post(mAnimTicker);
            }
        }
    }

    /**
     * Stop flashing background.
     */
    protected void stopTrippedAnimation() {
        Handler h = getHandler();
        if (h != null) {
            // Removing the pending tick ends the chain. mFlashing is cleared even without a
            // Handler, so a later start is not blocked.
            h.removeCallbacks(mAnimTicker);
        }
        mFlashing = false;
        // Fades back only if the last step went to red, so a background that is already normal is
        // not reversed again.
        if (redBack) {
            animateBackground(false);
        }
    }

    /**
     * Animate from/to red.
     *
     * @param toRed Animate to red?
     */
    private void animateBackground(boolean toRed) {
        View bg = findViewById(AppResources.IdRes.dashwidget_bg);
        if (mTransition == null) {
            // On first use, layer 0 is the current background and layer 1 is the theme's alert
            // drawable, so startTransition fades to red and reverseTransition fades back.
            Drawable redBg = getContext().getResources().getDrawable(mIHm.mCurTheme.getAlertDrawableRes());

            int padding = (int) IHUtils.dpToPx(getContext(), 5);

            Drawable bgDrawable = bg.getBackground();
            Drawable[] drawables = new Drawable[2];
            drawables[0] = bgDrawable;
            // If the background is already a TransitionDrawable, for instance one left from an
            // mTransition cleared in onWidFocusLost, its first layer is taken so transitions do
            // not nest.
            if (bgDrawable instanceof TransitionDrawable) {
                drawables[0] = ((TransitionDrawable) bgDrawable).getDrawable(0);
            }
            drawables[1] = redBg;
            mTransition = new TransitionDrawable(drawables);
            bg.setBackgroundDrawable(mTransition);
            // Setting a background drawable can replace the view's padding with the drawable's
            // own, so 5 dp is applied again on all sides.
            bg.setPadding(padding, padding, padding, padding);
        }
        if (toRed) {
            mTransition.startTransition(FLASHDELAY);
        } else {
            mTransition.reverseTransition(FLASHDELAY);
        }
        // Records the target colour straight away, while the fade is still running.
        redBack = toRed;
    }

    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        LinkedHashMap<String, String> customDetails = super.getCustomDetails();
        if (mDevice instanceof ASecuritySensor) {
            // Only ASecuritySensor devices get these two rows; the armed flag is shown as yes or
            // no.
            customDetails.put(getResources().getString(AppResources.StringRes.menu_armed),
                    ((ASecuritySensor) mDevice).isArmed() ? getResources().getString(AppResources.StringRes.menu_yes) : getResources().getString(AppResources.StringRes.menu_no));
            Date dateTrip = ((ASecuritySensor) mDevice).getLastTrip();
            // Falls back to the unknown text when no trip date exists; otherwise it uses the same
            // relative format as the widget's value line.
            String lastTrip = getResources().getString(AppResources.StringRes.unknown);
            if (dateTrip != null) {
                // "" + turns the returned CharSequence into a String.
                lastTrip = "" + DateUtils.getRelativeDateTimeString(getContext(), dateTrip.getTime(),
                        DateUtils.SECOND_IN_MILLIS,
                        DateUtils.DAY_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE);
            }
            customDetails.put(getResources().getString(AppResources.StringRes.menu_lasttrip), lastTrip);
        }
        return customDetails;

    }

    @Override
    public List<DialogItem> getRootMenuItems() {
        List<DialogItem> items = super.getRootMenuItems();
        // The acknowledge entry appears only for an ackable sensor that is tripped at the moment
        // the menu is built.
        if (mDevice != null && validateDevice(mDevice) && ((ASecuritySensor) mDevice).isAckable() && ((ASecuritySensor) mDevice).isTripped()) {
            TextItem ack = new TextItem() {
                @Override
                public String getName(Context ctx) {
                    return ctx.getString(AppResources.StringRes.menu_ackalert);
                }

                // Acknowledges the alert, then marks the device object as not tripped; returning
                // true reports the click as handled.
                @Override
                public boolean onClick(IHDevActivity ihact, View target) {
                    ((ASecuritySensor) mDevice).acknowledgeAlert();
                    ((ASecuritySensor) mDevice).setTripped(false);
                    return true;
                }
            };
            items.add(ack);
        }
        return items;
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        List<DialogItem> items = super.getConfigurationMenuItems();
        // Flash-alert toggle. Its state lives in the widget definition's params, which setupWidget
        // reads into mFlashAlerts.
        IconCheckableItem flashAlerts = new IconCheckableItem() {
            @Override
            public String getName(Context ctx) {
                return ctx.getString(AppResources.StringRes.menu_flashalerts);
            }

            @Override
            public boolean onClick(IHDevActivity ihact, View target) {
                DashboardActivity act = (DashboardActivity) activity;
                DashWidgetDef def = act.findWidgetDefById(id);
                if (def != null) {
                    // Writes the opposite of the current state: checked (flashing on) stores
                    // "false", and unchecked stores "true".
                    def.params.put(PARAM_FLASHALERT, isChecked(ihact, target) ? "false" : "true");
                }
                // Pages are saved and the dashboard notified even when no definition matched id.
                act.saveAllPages();
                act.notifyDataChanged();
                return true;
            }

            @Override
            public boolean isChecked(Context ctx, View target) {
                // Same default as setupWidget: flashing is on unless the stored value is exactly
                // "false".
                boolean ret = true;
                DashboardActivity act = (DashboardActivity) activity;
                DashWidgetDef def = act.findWidgetDefById(id);
                if (def != null) {
                    String val = def.params.get(PARAM_FLASHALERT);
                    if (val != null && val.equals("false")) {
                        ret = false;
                    }
                }
                return ret;
            }

            @Override
            public int getIconResource() {
                return AppResources.DrawableRes.ic_wb_sunny_black_48dp;
            }
        };
        items.add(flashAlerts);
        return items;
    };

    /*
     * (non-Javadoc)
     * @see android.view.View#onAttachedToWindow()
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Register ticking functionality
        if (!isDemoMode()) {
            // Running the ticker directly gives an immediate last-trip refresh and schedules the
            // next one 30 s later; demo mode gets no ticker.
            mTicker.run();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleared because the chain is removed below; otherwise startTrippedAnimation would see a
        // running chain after reattachment and never post a new one.
        mFlashing = false;

        // Un-register ticking functionality
        if (getHandler() != null) { // a ListView row can be detached without having been attached
            getHandler().removeCallbacks(mAnimTicker);
            getHandler().removeCallbacks(mTicker);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.galnono.common.widgets.ICustomizableIcon#changeIcons(android.net.Uri, int)
     */
    @Override
    public void changeIcons(Uri path, int status) {
        if (!iconUnChanged(path, status)) {
            ImageView img = null;
            // Status 0 targets the not-tripped icon, and statuses 1 and 2 the tripped icon; any
            // other value leaves img null, so nothing loads.
            switch (status) {
                case 0:
                    img = findViewById(AppResources.IdRes.icon_notrip);
                    break;
                case 1:
                    img = findViewById(AppResources.IdRes.icon_trip);
                    break;
                case 2:
                    img = findViewById(AppResources.IdRes.icon_trip);
                    break;
            }
            if (img != null) {
                // noFade makes Picasso swap in the image without its fade-in.
                mIHm.getDashIconsPicassoDownloader().load(path).noFade().into(img);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.galnono.common.widgets.ICustomizableIcon#changeIcons(int)
     */
    @Override
    public void changeIcons(int resId) {
        if (!iconUnChanged(resId)) {
            ImageView imgTrip = findViewById(AppResources.IdRes.icon_trip);
            ImageView imgNotTrip = findViewById(AppResources.IdRes.icon_notrip);
            if (imgTrip != null && imgNotTrip != null) {
                // Loads variant 1 of the icon set into the tripped view and variant 0 into the
                // not-tripped view; if either view is missing, neither is changed.
                mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(resId, 1)).noFade().into(imgTrip);
                mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(resId, 0)).noFade().into(imgNotTrip);
            }
        }
    }

    @Override
    public void changeIconDefault() {
        // Order of preference is the custom image resource, then the custom URL, then the theme's
        // door dashboard icons; statuses 0 and 2 cover both views.
        if (customDefaultIconImage() != null) {
            Uri uri = IHUtils.getDrawableUri(getContext(), customDefaultIconImage());
            changeIcons(uri, 0);
            changeIcons(uri, 2);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
            changeIcons(Uri.parse(customDefaultIconUrl()), 2);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_DOOR.dash);
        }
    }

    @Override
    public void onWidFocusLost() {
        super.onWidFocusLost();

        // Remove animations, and start from background again, to minimize resources
        stopTrippedAnimation();
        // Dropping the transition makes the next animateBackground rebuild it from the view's
        // current background.
        mTransition = null;
    }

    @Override
    public void onWidFocusGet() {
        // The update after super restarts flashing if the sensor still reads as tripped and flash
        // alerts are on.
        super.onWidFocusGet();

        // Call update in case something was missed.
        updateWidget();
    }

    @Override
    public boolean validateDevice(IHDevice dev) {
        // updateWidget and getRootMenuItems cast mDevice to ASecuritySensor only after this check
        // passes.
        return dev instanceof ASecuritySensor;
    }

    @Override
    public void enterEditMode(OnTouchListener listener) {
        Button armButton = findViewById(AppResources.IdRes.arm_button);
        if (armButton != null) {
            // The arm button is made inert before edit mode, so a tap while editing cannot arm or
            // bypass the sensor.
            armButton.setClickable(false);
            armButton.setLongClickable(false);
        }
        super.enterEditMode(listener);
    }
}
