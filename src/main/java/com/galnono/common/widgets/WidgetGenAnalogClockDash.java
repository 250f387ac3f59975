/*
 * Runs an analog dashboard clock. On the first attach it reads the widget params "showdate", "tz"
 * and "showtz" to hide text views and set the clock's zone, then starts a ticker that calls
 * onTimeChanged at each whole second. Each tick rebuilds the Calendar in the configured zone,
 * passes that zone to the IHAnalogClock, and writes the date and zone id. Detaching removes the
 * pending tick.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.galnono.common.AppResources;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class WidgetGenAnalogClockDash extends ADashWidgetClock {
    protected static final String TAG = "IH_WidgetGenAnalogClockDash";

    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_gen_analogclock_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_gen_analogclock_dash_desc;
    protected TextView dateText;
    protected TextView tzText;


    public WidgetGenAnalogClockDash(Context context) {
        this(context, null);
    }
    public WidgetGenAnalogClockDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onTimeChanged() {
        // A null zone or "AUTO" in any case uses the device default. Any other ID goes to
        // TimeZone.getTimeZone, which gives GMT for IDs it does not recognise.
        if (timezone != null && !timezone.equalsIgnoreCase("AUTO")) {
            mTime = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        } else {
            mTime = Calendar.getInstance();
        }

        IHAnalogClock aclock = ((IHAnalogClock) findViewById(AppResources.IdRes.analogClock));
        aclock.setTimeZone(timezone);

        dateText = (TextView) findViewById(AppResources.IdRes.datetext);
        if (dateText != null) {
            // The date shows the day number, the short month name in the default locale, and the
            // year, separated by spaces.
            dateText.setText(mTime.get(Calendar.DAY_OF_MONTH) + " " + mTime.getDisplayName(Calendar.MONTH,
                    Calendar.SHORT,
                    Locale.getDefault()) + " " + mTime.get(Calendar.YEAR));
        }

        tzText = (TextView) findViewById(AppResources.IdRes.tztext);
        if (tzText != null) {
            tzText.setText(mTime.getTimeZone().getID());
        }
    }

    /**
     * Stays true after the first attach, so a later attach only refreshes the display instead of
     * re-reading params and starting a second ticker.
     */
    protected boolean mAttached = false;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!mAttached) {

            IHAnalogClock aclock;

            if (mParams != null) {
                if (mParams.get("showdate") != null) {
                    if (mParams.get("showdate").equals("false")) {
                        dateText = (TextView) findViewById(AppResources.IdRes.datetext);
                        dateText.setVisibility(View.GONE);
                    }
                }
            }

            if (mParams != null) {
                aclock = (IHAnalogClock) findViewById(AppResources.IdRes.analogClock);
                aclock.setTimeZone(mParams.get("tz"));
                // If "tz" is absent this stores null, which onTimeChanged treats as the device
                // default zone.
                timezone = mParams.get("tz");
            }

            tzText = (TextView) findViewById(AppResources.IdRes.tztext);
            // The zone text stays visible only when "showtz" is present and not "false"; a missing
            // value, or no params at all, hides it.
            if (mParams != null && mParams.get("showtz") != null) {
                if (mParams.get("showtz").equals("false")) {
                    tzText = (TextView) findViewById(AppResources.IdRes.tztext);
                    tzText.setVisibility(View.GONE);
                }
            } else {
                tzText.setVisibility(View.GONE);
            }

            // Calling run directly refreshes the display at once and schedules the next tick.
            mTicker.run();
        } else {
            onTimeChanged();
        }
        mAttached = true;

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The ticker is removed, and the flag cleared, only when a handler is available; otherwise
        // mAttached stays true.
        if (mAttached && getHandler() != null) {
            getHandler().removeCallbacks(mTicker);
            mAttached = false;
        }
    }


    protected final Runnable mTicker = new Runnable() {
        public void run() {
            onTimeChanged();

            long now = SystemClock.uptimeMillis();
            // Rounds up to the next whole second of uptime: with now = 12345, now % 1000 = 345, so
            // next = 12345 + 655 = 13000.
            long next = now + (1000 - now % 1000);

            // postAtTime uses the same uptimeMillis clock base, so each run schedules exactly one
            // more run.
            getHandler().postAtTime(mTicker, next);
        }
    };
}
