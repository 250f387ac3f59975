/*
 * Shows a rain gauge's instant rate and accumulated total on a dashboard tile, and can flash the
 * tile background while the instant rate is above zero. updateWidget reads the device, fills both
 * text views and, when flash alerts are on, starts or stops a ticker posted on the view's Handler.
 * The ticker calls animateBackground, which builds a TransitionDrawable on first use and plays it
 * forward or back. The fields mFlashing, blueBack and mTransition are shared by these steps:
 * mFlashing prevents double posting, blueBack records which end the transition is at, and
 * mTransition is dropped on focus loss so it is rebuilt later. The flash option is read from
 * widget params in setupWidget and is toggled by a checkable configuration menu item that writes
 * the param back.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.DevRain;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.menu.CheckableItem;
import com.galnono.common.menu.DialogItem;

import java.util.List;

/**
 * Dashboard widget: Rain gauge.
 */
public class WidgetRainDash extends IHDashSensorWidget {
    public static int WIDGET_LAYOUTRESOURCE = LayoutRes.widget_rain_dash;
    public static int WIDGET_DESCRIPTION = StringRes.widget_sensor_dash_desc;

    // Custom param keys
    private static final String PARAM_FLASHALERT = "flashalert";

    /**
     * Used as the transition duration in milliseconds and as part of the ticker delay, so each
     * tick waits 600 + 800 = 1400 ms.
     */
    private static int FLASHDELAY = 800;

    protected boolean valueToUse = false;
    /**
     * True after a forward transition, when the second layer is showing; stopFlashAnimation
     * reverses only when this is set.
     */
    private boolean blueBack = false;
    /**
     * Set when the ticker is posted and cleared on stop, on detach, or when the ticker cannot
     * reschedule itself.
     */
    private boolean mFlashing = false;
    /**
     * Built on first use by animateBackground and reset to null in onWidFocusLost.
     */
    private TransitionDrawable mTransition = null;

    /**
     * Defaults to on; only the exact param value "false" turns it off.
     */
    private boolean mFlashAlerts = true;

    public WidgetRainDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateWidget() {
        TextView rainInstant = (TextView) findViewById(IdRes.val_rain_instant);
        TextView rainTotal = (TextView) findViewById(IdRes.val_rain_total);

        Double valInstantRain = 0d;
        Double valAccuRain = 0d;

        // Without a device, fixed sample values are shown, and only if both text views exist.
        if (mDevice != null) {
            DevRain rainGauge = (DevRain) mDevice;
            valInstantRain = rainGauge.getInstantRain();
            valAccuRain = rainGauge.getAccuRain();

            // The rate gets one decimal, so 2.36 shows as "2.4", followed by the unit's value;
            // String.format uses the default locale, so the decimal separator may vary.
            if (valInstantRain != null) {
                rainInstant.setText(String.format("%.1f", valInstantRain) + " " + rainGauge.getUnit(7).getValue());
            } else {
                rainInstant.setText("N/A");
            }
            if (valAccuRain != null) {
                // The total is truncated by intValue, so 12.9 shows "12"; a null total hides the
                // view with GONE, so it takes no space in the layout.
                rainTotal.setText(valAccuRain.intValue() + " " + rainGauge.getUnit(8).getValue());
                rainTotal.setVisibility(VISIBLE);
            } else {
                rainTotal.setVisibility(GONE);
            }

            if (mFlashAlerts) {
                // Flash alert
                if ((valInstantRain != null) && (valInstantRain > 0)) {
                    startFlashAnimation();
                }
                else {
                    stopFlashAnimation();
                }
            }
            updateUIElements();
        }
        else {
            if (rainInstant != null && rainTotal != null) {
                rainInstant.setText("12 mm/h");
                rainTotal.setText("1052 mm");
            }
        }
    }

    @Override
    public void setupWidget() {
        // Base setup runs before the params are read and before the first refresh.
        super.setupWidget();

        // Load state of "FlashAlerts"
        if (mParams != null && mParams.get(PARAM_FLASHALERT) != null) {
            String flashalert = mParams.get(PARAM_FLASHALERT);
            // Any other value, or a missing key, leaves the flag as it was.
            if (flashalert != null && flashalert.equals("false")) {
                mFlashAlerts = false;
            }
        }

        updateWidget(); // Refresh data
    }

    /**
     * Passing true plays the transition forward over FLASHDELAY ms, and false reverses it;
     * blueBack then records the chosen end.
     */
    private void animateBackground(boolean boolBlue) {
        final View bg = findViewById(IdRes.dashwidget_bg);
        if (mTransition == null) {
            Drawable srcBg = getContext().getResources().getDrawable(mIHm.mCurTheme.getBackgroundResId());
            int padding = (int) IHUtils.dpToPx(getContext(), 5.0f);

            Drawable curBg = bg.getBackground();
            // If the current background is already a TransitionDrawable, for example one left from
            // a discarded mTransition, its first layer is used so transitions do not nest.
            if (curBg instanceof TransitionDrawable) {
                curBg = ((TransitionDrawable) curBg).getDrawable(0);
            }
            Drawable[] arrayDrawable = new Drawable[] { curBg, srcBg };
            mTransition = new TransitionDrawable(arrayDrawable);
            bg.setBackgroundDrawable(mTransition);
            // Padding is reapplied after the background is set because replacing a background can
            // change a view's padding; 5 dp is converted to pixels for the screen density.
            bg.setPadding(padding, padding, padding, padding);
        }
        if (boolBlue) {
            mTransition.startTransition(FLASHDELAY);
        } else {
            mTransition.reverseTransition(FLASHDELAY);
        }
        blueBack = boolBlue;
    }

    /**
     * Flash the background of this widget.
     */
    void startFlashAnimation() {
        // getHandler returns null while the view is not attached, so in that case nothing is
        // posted.
        Handler handler = getHandler();
        if (handler != null) {
            // A ticker already running is left alone, so repeated updates with rain do not
            // speed up the toggling. With no handler nothing starts.
            if (!mFlashing) {
                mFlashing = true;
                // Removing first ensures at most one pending ticker before the new post.
                handler.removeCallbacks(mAnimTicker);
                handler.post(mAnimTicker);
            }
        }
    }

    /**
     * Removes any pending tick and clears the flag even without a handler, then reverses the
     * background only if it is currently at the forward end.
     */
    void stopFlashAnimation() {
        Handler handler = getHandler();
        if (handler != null) {
            handler.removeCallbacks(mAnimTicker);
        }
        mFlashing = false;
        if (blueBack) {
            animateBackground(false);
        }
    }

    /**
     * Each run flips the background and reschedules itself while the view has a handler and
     * mAttached is true; otherwise it clears mFlashing so a later update can start it again.
     */
    private final Runnable mAnimTicker = new Runnable() {
        @Override
        public void run() {
            animateBackground(!blueBack);
            long delay = 600 + FLASHDELAY; // add delay between flashes
            Handler handler = getHandler();
            if (handler != null && mAttached) {
                handler.postDelayed(mAnimTicker, delay);
            } else {
                mFlashing = false;
            }
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the flag lets startFlashAnimation post a fresh ticker after the view is
        // attached again.
        mFlashing = false;
        Handler handler = getHandler();
        handler.removeCallbacks(mAnimTicker);
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        // One checkable item is appended to the base menu list.
        List<DialogItem> menuItems = super.getConfigurationMenuItems();

        CheckableItem flash = new CheckableItem()
        {
            @Override
            public boolean onClick(IHDevActivity activity, View view) {
                // The click stores the inverse of the current checked state, so an item that shows
                // as checked writes "false". The pages are saved and listeners are notified even
                // when no definition is found. mFlashAlerts itself is read only in setupWidget.
                DashboardActivity ihActivity = (DashboardActivity) WidgetRainDash.this.activity;
                DashWidgetDef widgetDef = ihActivity.findWidgetDefById(WidgetRainDash.this.id);

                if (widgetDef != null) {
                    widgetDef.params.put(PARAM_FLASHALERT, this.isChecked(activity, view) ? "false" : "true");
                }

                ihActivity.saveAllPages();
                ihActivity.notifyDataChanged();

                return true;
            }

            @Override
            public boolean isChecked(Context context, View view) {
                // The item counts as checked unless the param is exactly "false", so a missing
                // definition or key shows as on, matching the field's default.
                DashWidgetDef widgetDef = ((DashboardActivity) WidgetRainDash.this.activity).findWidgetDefById(WidgetRainDash.this.id);
                if (widgetDef != null) {
                    String flashalert = widgetDef.params.get(PARAM_FLASHALERT);
                    if (flashalert != null && flashalert.equals("false")) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            public String getName(Context context) {
                return context.getString(StringRes.menu_flashalerts);
            }
        };
        menuItems.add(flash);

        return menuItems;
    }

    @Override
    public void changeIconDefault() {
        // 3 choices: predefined icon (file path), url or default icon (id).
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_RAIN.dash);
        }
    }

    @Override
    public void onWidFocusLost() {
        super.onWidFocusLost();
        // Losing focus stops flashing and drops the transition, so the next flash builds a new one
        // from whatever background the view has then.
        stopFlashAnimation();

        mTransition = null;
    }

    @Override
    public void onWidFocusGet() {
        super.onWidFocusGet();
        // Regaining focus refreshes the values, which may restart flashing.
        updateWidget();
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        return device instanceof DevRain;
    }
}
