/*
 * Dashboard widget for sensor devices that adds graph support on top of the device widget. A tap
 * opens the device's main graph. A vertical fling flips an internal view flipper between the main
 * face and a small graph preview, and flipping to the preview starts a background load of recent
 * values that are then drawn with androidplot. Flipping back drops the loaded data and plot, so
 * the next flip reloads them. The flag flipMainView, the list listData and the plot object are
 * shared between the flip handler, the async load callback and the preview builder. The widget
 * also adds graph and unit-configuration entries to the menus and swaps the sensor icon through
 * the icon downloader.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidplot.Plot;
import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.IHViewFlipper;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.Unit;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.graph.GraphUtils;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.DialogItemAdapter;
import com.galnono.common.menu.IconItem;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class IHDashSensorWidget extends IHDashDeviceWidget implements ICustomizableIcon {

    private static final String TAG = "IH_IHDashSensorWidget";

    // Graph variables
    private IHViewFlipper mFlipper = null;
    private GestureDetector mGesture = null;
    private XYPlot mySimpleXYPlot = null;
    /**
     * Bounds of the displayed time window in epoch milliseconds, set in setupGraphPreview: the
     * maximum is the current time and the minimum is that time minus the configured number of
     * days.
     */
    private Long xAxisMainMax = 0L, xAxisMainMin = 0L;
    /**
     * Values for the preview graph; null means nothing is loaded yet. It is set by the async load
     * and cleared when the widget flips back to the main face.
     */
    List<Map.Entry<Long, Double>> listData = null;
    /**
     * True while the main face is visible. It is toggled only after the flipper has actually
     * moved, and the async load checks it to discard late results.
     */
    private boolean flipMainView = true;

    public IHDashSensorWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap opens the main graph only for a graphable sensor with at least one graph
                // dimension; otherwise the tap does nothing here.
                if (mDevice != null && mDevice instanceof ADevSensor) {
                    ADevSensor sensor = (ADevSensor) mDevice;
                    if (sensor.isGraphable() && sensor.getGraphDimensions() != null && sensor.getGraphDimensions().size() > 0) {
                        trackWidgetAction();
                        GraphUtils.showMainGraph(activity, mDevice, 0);
                    }
                }
            }
        });
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        if (!isInEditMode()) {
            // Flipper / graph management
            mFlipper = (IHViewFlipper) findViewById(AppResources.IdRes.widgetflipper);
            // Gesture handling is installed only outside demo mode and only for graphable sensors;
            // other widgets keep the default click behaviour.
            if (mFlipper != null && !isDemoMode && mDevice != null && ((ADevSensor) mDevice).isGraphable()) {
                mGesture = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        // Because the touch listener below consumes every event, taps reach the
                        // constructor's click listener only through this call.
                        return performClick();
                    }

                    @Override
                    public void onShowPress(MotionEvent e) {

                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        return false;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        performLongClick();
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                        IHUtils.logWarning(TAG, "FLING identified !");
                        // Must be vertical !
                        boolean bResult = false;
                        // Only a fling that is more vertical than horizontal counts, and both
                        // directions flip the same way, so any vertical fling toggles between
                        // faces.
                        if (Math.abs(velocityY) > Math.abs(velocityX)) {
                            if (e1.getY() > e2.getY()) { // Fling up
                                flipView();
                            } else { // Fling down
                                flipView();
                            }
                            bResult = true;
                        }
                        return bResult;
                    }

                    @Override
                    public boolean onDown(MotionEvent e) {
                        return false;
                    }
                });
                mGesture.setIsLongpressEnabled(true);
                // Always returning true consumes every touch, so click and long click are driven
                // solely by the gesture callbacks above.
                setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        mGesture.onTouchEvent(event);
                        return true;
                    }
                });
            }
        }
    }

    @Override
    public List<DialogItem> getRootMenuItems() {
        List<DialogItem> itemList = super.getRootMenuItems();

        // Graph entries are added only when the sensor has at least one dimension, which is also
        // the precondition getGraphMenuItems relies on.
        if (mDevice instanceof ADevSensor) {
            ADevSensor devSensor = (ADevSensor) mDevice;
            if (devSensor != null && devSensor.isGraphable() && devSensor.getGraphDimensions() != null
                    && devSensor.getGraphDimensions().size() > 0) {

                // With several dimensions, a single entry opens a sub-dialog listing them. With
                // exactly one, that graph's entry is put straight into the root menu.
                if (devSensor.getGraphDimensions().size() > 1) {
                    itemList.add(new IconItem() {

                        @Override
                        public String getName(Context context) {
                            return context.getString(AppResources.StringRes.menu_graphs_right);
                        }

                        @Override
                        public boolean onClick(final IHDevActivity activity, final View target) {
                            // The target view is cast to this widget type to build the
                            // per-dimension list from it.
                            List<DialogItem> itemList = ((IHDashSensorWidget) target).getGraphMenuItems();

                            final DialogItemAdapter adapter = new DialogItemAdapter(target, activity, itemList);
                            android.support.v7.app.AlertDialog.Builder menuDialog = new android.support.v7.app.AlertDialog.Builder(activity);
                            menuDialog.setTitle(AppResources.StringRes.menu_graphs).setAdapter(adapter, adapter);

                            android.support.v7.app.AlertDialog menudialog = menuDialog.create();
                            menudialog.setOnDismissListener(dialogDismissListener);

                            // The activity's popup counter is raised before showing the dialog;
                            // the inherited dismiss listener set just above is attached to the
                            // same dialog.
                            IHDashSensorWidget.this.activity.incrementPopups();

                            menudialog.show();

                            return true;
                        }

                        @Override
                        public int getIconResource() {
                            return AppResources.DrawableRes.ic_insert_chart_black_48dp;
                        }

                    });
                } else {
                    itemList.addAll(getGraphMenuItems());
                }
            }
        }

        return itemList;
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        List<DialogItem> itemList = super.getConfigurationMenuItems();

        // Configure Units (if applicable)
        itemList.add(new IconItem() {

            @Override
            public String getName(Context context) {
                return context.getString(AppResources.StringRes.menu_confunits);
            }

            @Override
            public boolean onClick(IHDevActivity activity, final View target) {
                // The unit dialog is shown only when the device is a sensor. The menu click is
                // reported as handled in every case.
                if (mDevice instanceof ADevSensor) {
                    if (mDevice != null) {
                        (new UnitChangeDialog(activity, (ADevSensor) mDevice, (IBaseWidget) target)).show();
                    }
                }
                return true; // Always handle the menu
            }

            @Override
            public int getIconResource() {
                return AppResources.DrawableRes.ic_monetization_on_black_48dp;
            }
        });
        return itemList;
    }

    /**
     * Callers must ensure mDevice is an ADevSensor with a non-null dimension list, because there
     * is no check here. It builds one entry per dimension, each opening that dimension's graph.
     */
    private List<DialogItem> getGraphMenuItems() {
        List<DialogItem> itemList = new ArrayList<DialogItem>();

        ADevSensor devSensor = (ADevSensor) mDevice;
        // Prepare menu items for graphs
        final boolean single = devSensor.getGraphDimensions().size() <= 1;
        for (final GraphDimension graphDimension : devSensor.getGraphDimensions()) {
            itemList.add(new IconItem() {

                @Override
                public String getName(Context context) {
                    if (single) {
                        return context.getString(AppResources.StringRes.menu_graph);
                    } else {
                        String displayName = context.getString(graphDimension.getDisplay());
                        if (graphDimension.getGraphType() == 2) {
                            displayName += " (Zigraph)";
                        }
                        return displayName;
                    }
                }

                @Override
                public boolean onClick(IHDevActivity activity, View target) {
                    GraphUtils.showGraph(activity, mDevice, graphDimension, 0);
                    return true;
                }

                @Override
                public int getIconResource() {
                    return AppResources.DrawableRes.ic_equalizer_black_48dp;
                }
            });
        }
        return itemList;
    }

    @Override
    public void changeIcons(Uri icon, int iconType) {
        // The reload is skipped when the icon and type are the same as before. Only iconType 0
        // drives the sensor icon, and a null Uri clears the image.
        if (!iconUnChanged(icon, iconType)) {
            ImageView sensorIcon = (ImageView) findViewById(AppResources.IdRes.sensor_icon);
            if (sensorIcon != null && iconType == 0) {
                if (icon != null) {
                    mIHm.getDashIconsPicassoDownloader().load(icon).noFade().into(sensorIcon);
                } else {
                    sensorIcon.setImageDrawable(null);
                }
            }
        }
    }

    @Override
    public void changeIcons(int iconType) {
        if (!iconUnChanged(iconType)) {
            ImageView sensorIcon = (ImageView) findViewById(AppResources.IdRes.sensor_icon);
            if (sensorIcon != null) {
                // Loads the built-in dashboard icon chosen by iconType, always with variant 0.
                mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(iconType, 0)).noFade().into(sensorIcon);
            }
        }
    }

    private void flipView() {
        // The flipper is looked up again on every flip. If it is missing, nothing changes,
        // including the flag.
        mFlipper = (IHViewFlipper) findViewById(AppResources.IdRes.widgetflipper);
        if (mFlipper != null) {
            if (flipMainView) {
                mFlipper.showNext();
                // We've flipped to the graph
                // Load data, if not already loaded
                if (listData == null) {
                    // Loading starts only when no data is held, so repeated flips to the graph
                    // while the data is still present do not refetch.
                    startLoadGraphData();
                }
            } else {
                // We've flipped to the main
                mFlipper.showPrevious();
                // Free up graph data
                if (listData != null) {
                    listData.clear();
                    listData = null;
                    // Dropping the plot and data here forces a fresh load and plot on the next
                    // flip to the graph.
                    mySimpleXYPlot = null;
                }
            }
            flipMainView = !flipMainView;
        }
    }

    void startLoadGraphData() {
        // Display "Reloading" before starting
        TextView textView = (TextView) findViewById(AppResources.IdRes.graphmsg);
        if (textView != null) {
            textView.setText(AppResources.StringRes.msg_reloadinggraph);
        }

        GregorianCalendar gcBegin = new GregorianCalendar();
        GregorianCalendar gcEnd = new GregorianCalendar();
        // Both calendars start from the same instant, so the requested end and the start offset
        // share one "now".
        gcBegin.setTime(gcEnd.getTime());
        int nbdays = 1; // Default graph length : 1 days
        if (mDevice.getParam("defaultGraphPeriod") != null) {
            // The parameter must be a decimal integer string, since Integer.parseInt throws on
            // anything else.
            nbdays = Integer.parseInt(mDevice.getParam("defaultGraphPeriod"));
        }
        // Twice the displayed period is requested. For example, with nbdays = 1 the request starts
        // 2 days back, while the preview later keeps only the last 24 hours.
        gcBegin.add(GregorianCalendar.DAY_OF_YEAR, nbdays * -2);
        final Date endDate = gcEnd.getTime();
        final Date reqStartDate = gcBegin.getTime();

        // A final copy is needed so the anonymous task can pass the period to setupGraphPreview.
        final int nbDays = nbdays;
        new IHAsyncTask<Void, Void, List<Map.Entry<Long, Double>>>() {
            @Override
            protected List<Map.Entry<Long, Double>> doInBackground(Void... params) {
                List<Map.Entry<Long, Double>> listValues = null;
                try {
                    int dataType = ((ADevSensor) mDevice).getMainGraphDimension().getDataType();
                    // Any failure, including a connector that does not implement
                    // IGraphableHandler, is caught and yields null, which onPostExecute shows as a
                    // graph-data error.
                    listValues = ((IGraphableHandler) mDevice.getConnector())
                            .getGraphableValues(mDevice, dataType, reqStartDate, endDate);
                } catch (Exception e) {
                    e.printStackTrace();
                    IHUtils.logWarning(TAG, "Error getting values");
                }
                return listValues;
            }

            @Override
            protected void onPostExecute(List<Map.Entry<Long, Double>> listValues) {
                // Dropped when the main face is back, so the next flip to the graph reloads.
                if (flipMainView) {
                    return;
                }
                listData = listValues;
                // Do the graph setup
                if (listData != null && listData.size() > 0) {
                    setupGraphPreview(nbDays);
                } else {
                    // Something happened during the retrieve process
                    TextView textView = (TextView) findViewById(AppResources.IdRes.graphmsg);
                    if (textView != null) {
                        textView.setText(AppResources.StringRes.msg_errgraphdata);
                    }
                }
            }

        }.launch();

    }

    private void setupGraphPreview(int nbdays) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);

        Unit devUnit = ((ADevSensor) mDevice).getUnit(((ADevSensor) mDevice).getMainGraphDimension().getDataType());
        Date now = new Date(); // Get current date/time

        RelativeLayout layout = (RelativeLayout) findViewById(AppResources.IdRes.graphplace);
        if (layout != null) {
            // Any previous plot is removed first, so rebuilding does not stack several graphs in
            // the placeholder.
            layout.removeAllViews();

            // Try to determine correct font size for graph labels
            int textSizeSmall;
            TypedValue tv = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.textAppearanceSmall, tv, true);
            int[] textSizeAttr = new int[]{android.R.attr.textSize};
            int indexOfAttrTextSize = 0;
            TypedArray typedArray = getContext().obtainStyledAttributes(tv.data, textSizeAttr);
            textSizeSmall = typedArray.getDimensionPixelSize(indexOfAttrTextSize, -1);
            typedArray.recycle();
            // The small-text size is scaled down for the axis labels. For example, 24 px becomes
            // (int)(24 / 1.6) = 15 px. If the attribute cannot be resolved, the fallback -1
            // becomes 0.
            textSizeSmall = (int) (textSizeSmall / 1.6);

            // Setup the plot
            mySimpleXYPlot = new XYPlot(getContext(), "graph");

            float dashes[] = {1, 1};
            // All backgrounds and the border are made transparent, so the plot blends into the
            // widget face.
            mySimpleXYPlot.getGraphWidget().getGridBackgroundPaint().setColor(Color.TRANSPARENT);
            mySimpleXYPlot.getBackgroundPaint().setColor(Color.TRANSPARENT);
            mySimpleXYPlot.getGraphWidget().getBackgroundPaint().setColor(Color.TRANSPARENT);
            mySimpleXYPlot.getGraphWidget().getRangeGridLinePaint().setPathEffect(new DashPathEffect(dashes, 1)); // dashed range grid lines
            mySimpleXYPlot.setBorderStyle(Plot.BorderStyle.SQUARE, null, null);
            mySimpleXYPlot.getBorderPaint().setColor(Color.TRANSPARENT);
            mySimpleXYPlot.setDomainLabel("");
            mySimpleXYPlot.setMarkupEnabled(false);
            mySimpleXYPlot.getGraphWidget().setClippingEnabled(true);
            mySimpleXYPlot.getGraphWidget().setMarginLeft(8);
            mySimpleXYPlot.getGraphWidget().setMarginBottom(5);
            int textColor = IHUtils.getTextColorPrimary(getContext());
            Paint fontDomain = new Paint();
            fontDomain.setTextSize(20);
            fontDomain.setColor(textColor);
            fontDomain.setSubpixelText(true);
            fontDomain.setAntiAlias(true);
            fontDomain.setTextAlign(Paint.Align.CENTER);
            fontDomain.setTextSize(textSizeSmall);
            Paint fontRange = new Paint();
            fontRange.setColor(textColor);
            fontRange.setSubpixelText(true);
            fontRange.setAntiAlias(true);
            fontRange.setTextAlign(Paint.Align.RIGHT);
            fontRange.setTextSize(textSizeSmall);
            mySimpleXYPlot.getGraphWidget().setDomainLabelPaint(fontDomain);
            mySimpleXYPlot.getGraphWidget().setRangeLabelPaint(fontRange);
            mySimpleXYPlot.getGraphWidget().setDomainOriginLabelPaint(fontDomain);
            mySimpleXYPlot.getGraphWidget().setRangeOriginLabelPaint(fontRange);
            mySimpleXYPlot.getGraphWidget().position(0, XLayoutStyle.ABSOLUTE_FROM_LEFT, 0, YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.LEFT_TOP);
            mySimpleXYPlot.getGraphWidget().setSize(new SizeMetrics(1f, SizeLayoutType.FILL, 1f, SizeLayoutType.FILL));
            mySimpleXYPlot.setRangeValueFormat(new DecimalFormat("0.0"));

            // remove legend & title widgets
            mySimpleXYPlot.setTitle("");
            // Removing the label, title and legend widgets leaves only the graph widget, which the
            // sizing above makes fill the whole plot area.
            mySimpleXYPlot.getLayoutManager().remove(mySimpleXYPlot.getDomainLabelWidget()); // xAxis Label
            mySimpleXYPlot.getLayoutManager().remove(mySimpleXYPlot.getTitleWidget()); // Title
            mySimpleXYPlot.getLayoutManager().remove(mySimpleXYPlot.getLegendWidget()); // Legend
            mySimpleXYPlot.getLayoutManager().remove(mySimpleXYPlot.getRangeLabelWidget()); // yAxis Label

            if (listData != null && !listData.isEmpty()) {
                xAxisMainMax = now.getTime();
                // The window is nbdays in milliseconds. For example, with nbdays = 1 it is 1 * 60
                // * 60 * 1000 * 24 = 86,400,000 ms before now.
                xAxisMainMin = xAxisMainMax - (nbdays * 60 * 60 * 1000L * 24L);

                List<Number> domainValues = new ArrayList<Number>();
                List<Number> rangeValues = new ArrayList<Number>();
                mySimpleXYPlot.setDomainBoundaries(xAxisMainMin, xAxisMainMax, BoundaryMode.FIXED);

                // Entries are handled as plain objects because the connector may return either
                // Map.Entry pairs or two-element lists of (time, value); anything else is skipped.
                for (Object mapItem : listData) {
                    List<Double> item = new ArrayList<Double>(2);
                    if (mapItem instanceof Map.Entry) {
                        Map.Entry<?, ?> entry = (Map.Entry<?, ?>) mapItem;
                        item.add(0, ((Number) entry.getKey()).doubleValue());
                        item.add(1, ((Number) entry.getValue()).doubleValue());
                    } else if (mapItem instanceof ArrayList<?>) {
                        ArrayList<?> arrayValue = (ArrayList<?>) mapItem;
                        item.add(0, ((Number) arrayValue.get(0)).doubleValue()); // Long
                        item.add(1, ((Number) arrayValue.get(1)).doubleValue()); // Double
                    } else {
                        continue; // Not an acceptable object
                    }
                    // Skip values older than the displayed period
                    if (item.get(0) >= xAxisMainMin) {
                        domainValues.add(item.get(0).longValue());
                        rangeValues.add(devUnit.convertValue(item.get(1)));
                    }
                }

                // A plot is built and shown only when at least one point falls inside the window;
                // otherwise the layout stays empty.
                if (!rangeValues.isEmpty()) {
                    // The series label carries today's date in the default locale, using a
                    // weekday, day and month pattern.
                    SimpleDateFormat displayFormat = new SimpleDateFormat("EEE dd LLL", Locale.getDefault());
                    String seriesLabel = getContext().getString(AppResources.StringRes.graph_curperiod_day, displayFormat.format(now));
                    mySimpleXYPlot.setDomainStep(XYStepMode.SUBDIVIDE, 4.0);
                    mySimpleXYPlot.setDomainValueFormat(GraphUtils.createTimeFormat());
                    SimpleXYSeries temperatureSerie = new SimpleXYSeries(domainValues, rangeValues, seriesLabel);
                    // The line colour is a solid blue. The vertex colour has alpha 0, so the
                    // points are not drawn, and the fill has alpha 32 out of 255 for a faint
                    // shaded area.
                    LineAndPointFormatter temperatureSeriesFormat = new LineAndPointFormatter(
                            Color.rgb(0, 100, 200),
                            Color.argb(0, 0, 100, 100),
                            Color.argb(32, 0, 30, 200), (PointLabelFormatter) null);
                    Paint ss = temperatureSeriesFormat.getLinePaint();
                    ss.setStrokeWidth(2);
                    temperatureSeriesFormat.setLinePaint(ss);
                    Paint sf = temperatureSeriesFormat.getVertexPaint();
                    sf.setStrokeWidth(1);
                    temperatureSeriesFormat.setVertexPaint(sf);
                    mySimpleXYPlot.addSeries(temperatureSerie, temperatureSeriesFormat);

                    // Setup legend and text value
                    TextView tvLegend = (TextView) findViewById(AppResources.IdRes.graphlegend);
                    // The legend shows the unit's display name followed by its value in
                    // parentheses.
                    String unitLabel = getContext().getString(devUnit.getDisplay()) + " (" + devUnit.getValue() + ")";
                    tvLegend.setText(unitLabel);
                    tvLegend.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeSmall);

                    // The plot must be attached and redrawn before calculateMinMaxVals, whose
                    // results feed the fixed range boundaries set below.
                    layout.addView(mySimpleXYPlot);
                    mySimpleXYPlot.redraw();
                    mySimpleXYPlot.calculateMinMaxVals();

                    // Only the y fields of these points are used below; the x fields just hold the
                    // window ends.
                    PointF minXY = new PointF(xAxisMainMin.longValue(), mySimpleXYPlot.getCalculatedMinY().floatValue());
                    PointF maxXY = new PointF(xAxisMainMax.longValue(), mySimpleXYPlot.getCalculatedMaxY().floatValue());

                    float threshold = minXY.y;
                    // With the SHOW_GRAPH_ZERO preference on, an all-positive series is anchored
                    // at zero. For example, a minimum of 10 becomes a lower bound of 0.
                    if (sharedPref.getBoolean("SHOW_GRAPH_ZERO", false)) {
                        if (minXY.y > 0) {
                            threshold = 0;
                        }
                    }
                    // Each bound is pushed outward by 10 percent, with the sign deciding the
                    // factor. For example, a minimum of 10 and a maximum of 20 give 9 to 22; a
                    // minimum of -5 gives -5.5; and a maximum of -2 gives -1.8.
                    mySimpleXYPlot.setRangeBoundaries(threshold < 0 ? threshold * 1.1 : threshold * 0.9, maxXY.y < 0 ? maxXY.y * 0.9 : maxXY.y * 1.1, BoundaryMode.FIXED);
                }
            } else {
                // This is logged when setupGraphPreview is called without data; onPostExecute
                // calls it only after checking that the list is non-empty.
                IHUtils.logError(TAG, "Error : no data to graph");
            }
        }
    }
}
