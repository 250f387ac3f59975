/*
 * Runs a digital dashboard clock. On each attach outside the layout editor it applies the
 * Clockopia font on newer SDKs, reads the widget params for date, seconds, zone and zone-text
 * display, and starts a one-second ticker. Each tick formats the time in 24-hour or 12-hour style,
 * following the system setting, and writes the time, date and zone id. The configuration menu adds
 * a show-seconds toggle that writes "showsecs" into the stored widget definition and saves the
 * dashboard pages.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.AutoFitTextView;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconCheckableItem;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WidgetGenDigitalClockDash extends ADashWidgetClock {
    private static final String PARAM_SHOWSECONDS = "showsecs";

    protected static final String TAG = "IH_WidgetGenDigitalClockDash";

    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_gen_digitalclock_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_gen_digitalclock_dash_desc;

    private AutoFitTextView timeText;
    private TextView dateText;
    private TextView tzText;

    /**
     * Read from the "showsecs" param only in onAttachedToWindow, so a change made through the menu
     * takes effect on the next attach.
     */
    private boolean showSeconds=false;


    public WidgetGenDigitalClockDash(Context context) {
        this(context, null);
    }
    public WidgetGenDigitalClockDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onTimeChanged() {
        // A null zone or "AUTO" in any case means the device default zone; other IDs go to
        // TimeZone.getTimeZone.
        if (timezone != null && !timezone.equalsIgnoreCase("AUTO")) {
            mTime = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        } else {
            mTime = Calendar.getInstance();
        }

        CharSequence newTime;
        // For 13:05:09 the patterns give "13:05:09" or "13:05" in 24-hour mode, and "1:05:09 PM"
        // or "1:05 PM" otherwise.
        if (DateFormat.is24HourFormat(getContext())) {
            newTime = DateFormat.format(showSeconds ? "k:mm:ss" : "k:mm", mTime);
        } else {
            newTime = DateFormat.format(showSeconds ? "h:mm:ss a" : "h:mm a", mTime);
        }

        // The views are looked up again on every tick, and each one is written only if it exists
        // in the layout.
        timeText = ((AutoFitTextView) findViewById(AppResources.IdRes.timetext));
        dateText = (TextView) findViewById(AppResources.IdRes.datetext);
        tzText = (TextView) findViewById(AppResources.IdRes.tztext);

        if (timeText != null) {
            timeText.setText(newTime);
        }
        if (dateText != null) {
            dateText.setText( mTime.get(Calendar.DAY_OF_MONTH) + " " + mTime.getDisplayName(Calendar.MONTH,
                    Calendar.SHORT,
                    Locale.getDefault()) + " " + mTime.get(Calendar.YEAR));
        }
        if (tzText != null) {
            tzText.setText(mTime.getTimeZone().getID());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Nothing is configured and no ticker starts while the view is shown in the layout editor.
        if (!isInEditMode()) {

            // The custom font is only loaded from assets when the SDK is above 15; on older
            // devices the text keeps its default typeface.
            if (Build.VERSION.SDK_INT>15) {
                Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Clockopia.ttf");
                timeText = ((AutoFitTextView) findViewById(AppResources.IdRes.timetext));
                timeText.setTypeface(myTypeface);
            }

            if (mParams != null && mParams.get("showdate") != null) {
                if (mParams.get("showdate").equals("false")) {
                    dateText = (TextView) findViewById(AppResources.IdRes.datetext);
                    dateText.setVisibility(View.GONE);
                }
            }

            if (mParams != null && mParams.get(PARAM_SHOWSECONDS) != null) {
                // Only the exact string "true" turns seconds on; any other value turns them off.
                showSeconds = mParams.get(PARAM_SHOWSECONDS).equals("true");
            }

            if (mParams != null) {
                timezone = mParams.get("tz");
            }

            tzText = (TextView) findViewById(AppResources.IdRes.tztext);
            // As in the analog clock, the zone text is visible only when "showtz" is present and
            // not "false".
            if (mParams != null && mParams.get("showtz") != null) {
                if (mParams.get("showtz").equals("false")) {

                    tzText = (TextView) findViewById(AppResources.IdRes.tztext);
                    tzText.setVisibility(View.GONE);
                }
            } else {
                tzText.setVisibility(View.GONE);
            }

            // Runs once immediately, then re-posts itself for each following whole second.
            mTicker.run();
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // No attach flag is kept here, so every detach with a handler removes the pending tick.
        if (getHandler() != null) {
            getHandler().removeCallbacks(mTicker);
        }
    }


    private final Runnable mTicker = new Runnable() {
        public void run() {
            onTimeChanged();

            long now = SystemClock.uptimeMillis();
            // For example, with now = 2999 the next tick is at 2999 + 1 = 3000, the start of the
            // next whole second.
            long next = now + (1000 - now % 1000);

            getHandler().postAtTime(mTicker, next);
        }
    };

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        // Extends the parent's menu list in place with one checkable item for seconds display.
        List<DialogItem> menu = super.getConfigurationMenuItems();

        menu.add(new IconCheckableItem() {
            @Override
            public String getName(Context context) {
                return context.getString(AppResources.StringRes.menu_showseconds);
            }
        
            @Override
            public boolean onClick(IHDevActivity context, View v) {
                // The cast assumes the widget lives in a DashboardActivity; the widget definition
                // is found by this widget's id.
                DashboardActivity ctx = ((DashboardActivity) activity);
                DashWidgetDef daw = ctx.findWidgetDefById(id);
                
                if (daw != null) {
                    boolean currentlyChecked = isChecked(context, v);
                    // Flips the stored string: "true" becomes "false", and a missing or other
                    // value becomes "true".
                    daw.params.put(PARAM_SHOWSECONDS, currentlyChecked ? "false" : "true");
                }
                    
                // Saving and notifying happen even when no widget definition was found.
                ctx.saveAllPages();
                ctx.notifyDataChanged();
                
                return true;
            }
        
            @Override
            public int getIconResource() {
                return AppResources.DrawableRes.ic_timer_black_48dp;
            }
        
            @Override
            public boolean isChecked(Context context, View v) {
                // Shown as checked only when the stored value is exactly "true"; a missing
                // definition or value reads as unchecked, matching the showSeconds default of
                // false.
                DashboardActivity ctx = ((DashboardActivity) activity);
                DashWidgetDef daw = ctx.findWidgetDefById(id);
                
                if (daw != null) {
                    String showSecondsValue = daw.params.get(PARAM_SHOWSECONDS);
                    if (showSecondsValue != null && showSecondsValue.equals("true")) {
                        return true;
                    }
                }
                
                return false;
            }
        
        });

        return menu;
    }
}
