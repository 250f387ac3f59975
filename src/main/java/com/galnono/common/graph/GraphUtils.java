/*
 * Static helpers that open graph screens and build date formatters for plot axes. showMainGraph
 * takes a sensor's main GraphDimension and passes it to showGraph. showGraph dispatches on the
 * graph type: it either starts GraphActivity with the device id, data type and timeframe as
 * extras, or starts ZiGraphActivity with only the device id. The private Format subclasses turn a
 * numeric millisecond timestamp into a label in the default locale, and each create method returns
 * a new instance of one of them.
 */
package com.galnono.common.graph;

import android.app.Activity;
import android.content.Intent;

import com.galnono.common.AppResources.StringRes;
import com.galnono.common.IHUtils;
import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.IHDevice;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class GraphUtils {

    /**
     * Chooses a pattern per value: timestamps falling exactly on midnight show only day and month,
     * all others show day/month plus time.
     */
    private static class DateTimeFormat extends Format {

        /**
         * In SimpleDateFormat, "LL" is the stand-alone month number and "LLL" the stand-alone
         * abbreviated month name.
         */
        private SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("dd/LL HH:mm", Locale.getDefault());

        private SimpleDateFormat dayMonthFormatter = new SimpleDateFormat("dd LLL", Locale.getDefault());

        @Override
        public StringBuffer format(Object arg0, StringBuffer arg1, FieldPosition arg2) {
            // Parse the arguments
            Date cDate = new Date(((Number) arg0).longValue());
            GregorianCalendar gcal = new GregorianCalendar();
            gcal.setTime(cDate);

            // Seconds are not checked. So 00:00:45 still gives the day-month label, while 00:30
            // gives the "dd/LL HH:mm" form.
            if ((gcal.get(Calendar.MINUTE) == 0) && (gcal.get(Calendar.HOUR_OF_DAY) == 0)) {
                // Generate the date
                return dayMonthFormatter.format(cDate, arg1, arg2);
            } else {
                return dateTimeFormatter.format(cDate, arg1, arg2);
            }
        }

        @Override
        public Object parseObject(String arg0, ParsePosition arg1) {
            return null;
        }
    }

    /**
     * Formats every timestamp as day plus abbreviated month, whatever its time of day.
     */
    private static class DayMonthFormat extends Format {

        private SimpleDateFormat formatter = new SimpleDateFormat("dd LLL", Locale.getDefault());

        @Override
        public StringBuffer format(Object arg0, StringBuffer arg1, FieldPosition arg2) {
            // Parse the arguments
            long timestamp = ((Number) arg0).longValue();
            Date cDate = new Date(timestamp);
            return formatter.format(cDate, arg1, arg2);
        }

        @Override
        public Object parseObject(String arg0, ParsePosition arg1) {
            return null;
        }
    }

    /**
     * Same as the day-month format with the four-digit year added.
     */
    private static class DayMonthYearFormat extends Format {

        private SimpleDateFormat formatter = new SimpleDateFormat("dd LLL yyyy", Locale.getDefault());

        @Override
        public StringBuffer format(Object arg0, StringBuffer arg1, FieldPosition arg2) {
            // Parse the arguments
            long timestamp = ((Number) arg0).longValue();
            Date cDate = new Date(timestamp);
            return formatter.format(cDate, arg1, arg2);
        }

        @Override
        public Object parseObject(String arg0, ParsePosition arg1) {
            return null;
        }
    }

    /**
     * Formats only hour and minute in 24-hour form, dropping the date.
     */
    private static class TimeFormat extends Format {

        private SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());

        @Override
        public StringBuffer format(Object arg0, StringBuffer arg1, FieldPosition arg2) {
            // Parse the arguments
            long timestamp = ((Number) arg0).longValue();
            Date cDate = new Date(timestamp);
            return formatter.format(cDate, arg1, arg2);
        }

        @Override
        public Object parseObject(String arg0, ParsePosition arg1) {
            return null;
        }
    }

    /**
     * Indexed by period position: 0 day, 1 week, 2 month, 3 year, 4 custom. Both arrays use the
     * same custom label at index 4.
     */
    public static final int[] prevPeriodLabels = { StringRes.graph_prevperiod_day, StringRes.graph_prevperiod_week,
            StringRes.graph_prevperiod_month, StringRes.graph_prevperiod_year, StringRes.graph_curperiod_custom };

    public static final int[] curPeriodLabels = { StringRes.graph_curperiod_day, StringRes.graph_curperiod_week,
            StringRes.graph_curperiod_month, StringRes.graph_curperiod_year, StringRes.graph_curperiod_custom };

    /**
     * Start an intent for the graph activity.
     */
    public static void startGraphActivity(Activity activity, String devuid, int dataType, int timeFrame) {
        // ZiGraphActivity reads the same "devuid" key; these three keys are the contract with the
        // graph screen.
        Intent intent = new Intent(activity, GraphActivity.class);
        intent.putExtra("devuid", devuid);
        intent.putExtra("dataType", dataType);
        intent.putExtra("timeframe", timeFrame);
        activity.startActivity(intent);
    }

    /**
     * Start an intent for the Zibase graph activity.
     */
    private static void startZiGraphActivity(Activity activity, String devuid) {
        Intent intent = new Intent(activity, ZiGraphActivity.class);
        intent.putExtra("devuid", devuid);
        activity.startActivity(intent);
    }

    /**
     * Display the graph.
     */
    public static void showGraph(Activity activity, IHDevice curDevice, GraphDimension curGraphDimension, int timeFrame) {
        // A null dimension or a type of 0 or less does nothing silently; a positive but unknown
        // type is only logged.
        if ((curGraphDimension != null) && (curGraphDimension.getGraphType() > 0)) {
            switch (curGraphDimension.getGraphType()) {
            case GraphDimension.GENERIC_GRAPH:
                // curDevice is dereferenced here, so it must be non-null whenever the dimension is
                // valid.
                startGraphActivity(activity, curDevice.getUniqueId(), curGraphDimension.getDataType(), timeFrame);
                break;
            case GraphDimension.ZIBASE_GRAPH:
                startZiGraphActivity(activity, curDevice.getUniqueId());
                break;
            default:
                IHUtils.logError("IH_GraphUtils", "Unknown graph type: " + curGraphDimension.getGraphType());
                break;
            }
        }
    }

    /**
     * Display the main graph.
     */
    public static void showMainGraph(Activity activity, IHDevice curDevice, int timeFrame) {
        GraphDimension curGraphDimension = null;
        // Only ADevSensor devices provide a main dimension; any other device, or a sensor without
        // one, opens nothing.
        if (curDevice instanceof ADevSensor) {
            curGraphDimension = ((ADevSensor) curDevice).getMainGraphDimension();
            if (curGraphDimension != null) {
                showGraph(activity, curDevice, curGraphDimension, timeFrame);
            }
        }
    }

    /**
     * Create a Format class to display the date value for a plot.
     */
    public static Format createTimeFormat() {
        // Each call returns a new Format with its own SimpleDateFormat, so separate plots do not
        // share formatter state.
        Format f;
        f = new TimeFormat();
        return f;
    }

    /**
     * Create a Format class to display the date value for a plot.
     */
    public static Format createDayMonthYearFormat() {
        Format f;
        f = new DayMonthYearFormat();
        return f;
    }

    /**
     * Create a Format class to display the date value for a plot.
     */
    public static Format createDayMonthFormat() {
        Format f;
        f = new DayMonthFormat();
        return f;
    }

    /**
     * Create a Format class to display the date value for a plot.
     */
    public static Format createDateTimeFormat() {
        Format f;
        f = new DateTimeFormat();
        return f;
    }

}
