/*
 * Shows an androidplot line chart of one sensor dimension over a day, week, month, year or custom
 * range, and lets the user drag and pinch its time axis. onCreate takes the device id, data type
 * and period from the intent extras, or restores data kept across a configuration change. onResume
 * then either redraws those values or calls loadGraph, which works out the period bounds and
 * fetches values on an IHAsyncTask. drawGraph then builds a fresh XYPlot on the main thread. Touch
 * handling moves viewMin.x and viewMax.x inside the globalMin..globalMax window that drawGraph
 * sets.
 */
package com.galnono.common.graph;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PointF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidplot.Plot;
import com.androidplot.ui.DynamicTableModel;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;
import com.galnono.common.AppResources.DrawableRes;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.MenuRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.KioskActivity;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.persist.AnalyticsTracker;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;

public class GraphActivity extends KioskActivity implements View.OnTouchListener {

	/**
	 * Period bounds used for drawing; onResume and applyValues derive the span in whole hours from
	 * endDate minus startDate.
	 */
	private Date startDate;
	private Date endDate;
	/**
	 * Set to the current time in onCreate; loadGraph treats it as the end of every non-custom
	 * period, and a null value makes loadGraph show the error dialog.
	 */
	Date refDate; // End reference time

	/**
	 * Read only when curPeriod is 4, so both custom fields must be set before loadGraph runs in
	 * that mode.
	 */
	public GregorianCalendar customStart; // custom period start date
	public GregorianCalendar customEnd; // custom period end date

	/**
	 * Last finger position of a one-finger drag, replaced on each move so scroll gets the pixel
	 * delta since the previous event.
	 */
	PointF touchStart;
	/**
	 * Visible domain window, in epoch milliseconds stored as floats; x is changed by scroll and
	 * zoom, and y holds the plot's computed value range.
	 */
	PointF viewMin;
	PointF viewMax;

	/**
	 * Distance in pixels between the first two pointers, compared on each move to get the zoom
	 * ratio.
	 */
	float lastPinchDistance;

	/**
	 * 0 means no gesture, 1 a one-finger drag (scroll) and 2 a two-finger pinch (zoom).
	 */
	int touchMode;
	boolean touching;
	private IHDevice device = null;
	/**
	 * Loaded points as key/value entries with epoch-millisecond keys; null means not loaded yet
	 * and forces loadGraph, while empty means nothing to show.
	 */
	List<Entry<Long, Double>> values = null;
	/**
	 * Data type passed to the connector and to getUnit, so it selects both what is fetched and how
	 * it is converted.
	 */
	int graphType = 0;
	private ProgressDialog dialog = null;
	private XYPlot plot;
	private XYSeries d1;
	/**
	 * Domain limits of the current period in milliseconds, set by drawGraph and used by clamping
	 * and the reset-view action.
	 */
	private Long globalMax = 0L;
	private Long globalMin = 0L;

	private IHMain ihMain = null;

	/**
	 * Period mode: 0 day, 1 week, 2 month, 3 year, 4 custom; it also indexes the label arrays in
	 * GraphUtils.
	 */
	public int curPeriod = 0;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		touchMode = 0;
		touching = false;

		super.onCreate(savedInstanceState);

		// By using this method, you get a standard indeterminate progress
		// indicator in the title bar
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		ihMain = ((IHApplication) getApplicationContext()).getIHMain(); // device will
																// be retrieved
																// later...

		final Bundle bundle = getIntent().getExtras();

		if (bundle == null) {
			IHUtils.logWarning("IH_GraphActivity", "Got empty bundle !");
		} else {
			String uniqueID = bundle.getString("devuid");
			// The lookup below may throw; the exception is swallowed, so device stays null and the
			// later load ends in the error dialog.
			graphType = bundle.getInt("dataType");

			if (uniqueID != null)
				try {
					setDevice(ihMain.findDeviceFromUniqueID(uniqueID),
							graphType);
				} catch (Exception e) {
				}

			if (device != null)
				setTitle(device.getName());

			// Without extras no layout is set at all; onResume still calls loadGraph, which stops
			// at the null device check.
			setContentView(LayoutRes.activity_graph_generic);
			final Toolbar toolbar = findViewById(IdRes.my_toolbar);
			setSupportActionBar(toolbar);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GraphActivity.this.onBackPressed();
				}
			});

			refDate = new Date();

			// The retained list is filled by onRetainCustomNonConfigurationInstance in the order
			// values, endDate, startDate, curPeriod, and the indices read here must match that
			// order.
			final ArrayList<Object> retObj = (ArrayList<Object>) getLastCustomNonConfigurationInstance();

			// If no values were retained, values stays null and onResume reloads using the
			// timeframe extra.
			if (retObj != null && retObj.get(0) instanceof List<?>) {
				values = (List<Entry<Long, Double>>) retObj.get(0);

				endDate = (Date) retObj.get(1);
				startDate = (Date) retObj.get(2);
				curPeriod = (Integer) retObj.get(3);

			} else {
				curPeriod = bundle.getInt("timeframe");
			}

			viewMin = new PointF(0, 0);
			viewMax = new PointF(0, 0);

			IHUtils.logDebug("IH_GraphActivity", "onCreate()");

		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Retained values are redrawn without fetching; the span is cut to whole hours, for
		// example a one-week window gives 168.
		setProgressBarIndeterminateVisibility(false);

		if (values == null) {
			loadGraph();
		} else {
			long dur = (endDate.getTime() - startDate.getTime()) / 3600000;
			drawGraph(endDate, (int) dur);
		}
	}

	/**
	 * Fetches twice the chosen period, from st2 up to endDate, so drawGraph can also overlay the
	 * previous period. For example in day mode with refDate 10 Jun 12:00, startDate is 9 Jun 12:00
	 * and the fetch starts 8 Jun 12:00.
	 */
	void loadGraph() {
		// The dialog is reused if one is already showing; dismissProgress resets the field to null
		// so the next load creates a new one.
		if (dialog == null) {
			dialog = ProgressDialog.show(
					this,
					"",
					getResources().getString(
							StringRes.msg_reloadinggraph), false);
		}

		if (refDate == null || device == null) {
			dismissProgress();
			showErrorDialog(false);
			return;
		}

		GregorianCalendar end_d = new GregorianCalendar();
		end_d.setTime(refDate);
		GregorianCalendar st = new GregorianCalendar();
		GregorianCalendar st2 = new GregorianCalendar();

		if (curPeriod == 0) { // Day mode
			endDate = end_d.getTime();
			st.setTime(endDate);
			st2.setTime(endDate);
			st.add(Calendar.DAY_OF_YEAR, -1);
			st2.add(Calendar.DAY_OF_YEAR, -2);
		} else if (curPeriod == 1) { // Week mode
			endDate = end_d.getTime();
			st.setTime(endDate);
			st2.setTime(endDate);
			st.add(Calendar.WEEK_OF_YEAR, -1);
			st2.add(Calendar.WEEK_OF_YEAR, -2);
		} else if (curPeriod == 2) { // Month mode
			endDate = end_d.getTime();
			st.setTime(endDate);
			st2.setTime(endDate);
			st.add(Calendar.MONTH, -1);
			st2.add(Calendar.MONTH, -2);
		} else if (curPeriod == 3) { // Year mode
			endDate = end_d.getTime();
			st.setTime(endDate);
			st2.setTime(endDate);
			st2.add(Calendar.YEAR, -2);
			st.add(Calendar.YEAR, -1);
		} else if (curPeriod == 4) { // CUSTOM period mode
			// Custom end: if customEnd falls on today the current time of day is kept, otherwise
			// the end moves to midnight after that day. For example, with customEnd on the 3rd and
			// today the 10th, endDate becomes the 4th at 00:00:00.
			GregorianCalendar tmpnow;

			// If end date is today, use current time (=now), else use midnight
			// at the end of that day.
			if (customEnd.get(Calendar.YEAR) == end_d.get(Calendar.YEAR)
					&& customEnd.get(Calendar.MONTH) == end_d.get(Calendar.MONTH)
					&& customEnd.get(Calendar.DAY_OF_MONTH) == end_d
							.get(Calendar.DAY_OF_MONTH)) {
				tmpnow = new GregorianCalendar(customEnd.get(Calendar.YEAR),
						customEnd.get(Calendar.MONTH),
						customEnd.get(Calendar.DAY_OF_MONTH),
						end_d.get(Calendar.HOUR_OF_DAY),
						end_d.get(Calendar.MINUTE),
						end_d.get(Calendar.SECOND));
			} else {
				tmpnow = new GregorianCalendar(customEnd.get(Calendar.YEAR),
						customEnd.get(Calendar.MONTH), customEnd.get(Calendar.DAY_OF_MONTH),
						0, 0, 0);
				tmpnow.add(Calendar.DAY_OF_YEAR, 1);
			}
			endDate = tmpnow.getTime();

			st.setTime(customStart.getTime());
			st2.setTime(customStart.getTime());
			// Only one extra day is fetched before a custom start, and drawGraph never draws a
			// previous series in this mode.
			st2.add(Calendar.DAY_OF_YEAR, -1);
		}
		final Date st2Date = st2.getTime();
		startDate = st.getTime();

		new IHAsyncTask() {

			@Override
			protected Object doInBackground(Object[] param) {
				// Runs off the main thread and only calls the connector; the result goes to
				// onPostExecute, where drawing happens.
				return loadValues((Void[]) param);
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void onPostExecute(Object pr) {
				applyValues((List<Entry<Long, Double>>) pr);
			}

			/**
			 * Load values from connector
			 */
			protected List<Entry<Long, Double>> loadValues(Void... arg0) {
				List<Entry<Long, Double>> sensorValues = null;

				try {
					// The device's connector is cast to IGraphableHandler; a failed cast or a
					// failing load is logged and returns null, which drawGraph reports with the
					// error variant of the dialog.
					sensorValues = ((IGraphableHandler) device.getConnector())
							.getGraphableValues(device, graphType,
									st2Date/* startdate */, endDate);
				} catch (Exception e) {
					IHUtils.logErrorWithThrowable("IH_GraphActivity",
							"Error loading graph values",
							e);
				}

				return sensorValues;
			}

			/**
			 * Call drawing routine from loaded values
			 */
			protected void applyValues(List<Entry<Long, Double>> values) {
				GraphActivity.this.values = values;
				// endDate and startDate are read when the task finishes, so they are the values
				// loadGraph set just before launching it.
				long dur = (endDate.getTime() - startDate.getTime()) / 3600000;
				drawGraph(endDate, (int) dur);
			}
		}.launch(new Void[] {});
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The index order here is what onCreate reads back after a configuration change.
		ArrayList<Object> values = new ArrayList<Object>();
		values.add(0, this.values);
		values.add(1, endDate);
		values.add(2, startDate);
		values.add(3, curPeriod);
		return values;
	}

	@SuppressWarnings({ "deprecation", "unchecked" })
	void drawGraph(Date c, int dur) {
		SharedPreferences uiSettings = PreferenceManager
				.getDefaultSharedPreferences(this);

		if (device == null) {
			dismissProgress();
			showErrorDialog(false);
			return;
		}

		int textColor = IHUtils.getTextColorPrimary(this);

		LinearLayout gl = (LinearLayout) findViewById(IdRes.graph_layout);
		gl.removeAllViews();

		plot = new XYPlot(this, "graph");
		plot.setOnTouchListener(this);

		// Colour 0 is fully transparent, so the plot shows the layout background.
		plot.getGraphWidget().getGridBackgroundPaint().setColor(0);
		plot.getBackgroundPaint().setColor(0);
		plot.getGraphWidget().getBackgroundPaint().setColor(0);
		plot.getGraphWidget().getRangeGridLinePaint() // dashed range grid lines
				.setPathEffect(new DashPathEffect(new float[] { 1, 1 }, 1));
		plot.setBorderStyle(Plot.BorderStyle.SQUARE, null, null);
		plot.getBorderPaint().setColor(0);
		plot.setDomainLabel("");
		plot.setMarkupEnabled(false);

		// Margins around the plot, the legend at the bottom
		plot.getGraphWidget().setMarginLeft(25);
		plot.getGraphWidget().setMarginRight(20);
		plot.getGraphWidget().setMarginBottom(70);

		Paint ptp1 = new Paint();
		ptp1.setTextSize(20);
		ptp1.setColor(textColor);
		ptp1.setSubpixelText(true);
		ptp1.setAntiAlias(true);
		ptp1.setTextAlign(Align.CENTER);
		Paint ptp2 = new Paint();
		ptp2.setTextSize(20);
		ptp2.setColor(textColor);
		ptp2.setSubpixelText(true);
		ptp2.setAntiAlias(true);
		ptp2.setTextAlign(Align.RIGHT);
		plot.getGraphWidget().setDomainLabelPaint(ptp1);
		plot.getGraphWidget().setRangeLabelPaint(ptp2);
		plot.getGraphWidget().setDomainOriginLabelPaint(ptp1);
		plot.getGraphWidget().setRangeOriginLabelPaint(ptp2);
		Paint paint = new Paint();
		paint.setTextSize(25);
		paint.setColor(textColor);
		paint.setTextAlign(Align.CENTER);
		paint.setSubpixelText(true);
		paint.setAntiAlias(true);

		plot.getRangeLabelWidget().setLabelPaint(paint);
		plot.getRangeLabelWidget().setSize(
				new SizeMetrics(15, SizeLayoutType.ABSOLUTE, 0.5f,
						SizeLayoutType.RELATIVE));

		Paint paintl = new Paint();
		paintl.setTextSize(25);
		paintl.setColor(textColor);
		paintl.setSubpixelText(true);
		paintl.setAntiAlias(true);

		plot.getLegendWidget().setTableModel(new DynamicTableModel(1, 2));
		plot.getLegendWidget().setTextPaint(paintl);
		plot.getLegendWidget().setSize(
				new SizeMetrics(75, SizeLayoutType.ABSOLUTE, 0.6f,
						SizeLayoutType.RELATIVE));
		plot.getLegendWidget().setIconSizeMetrics(
				new SizeMetrics(25, SizeLayoutType.ABSOLUTE, 25, SizeLayoutType.ABSOLUTE));

		plot.setRangeValueFormat(new DecimalFormat("0.0"));

		plot.setTitle("");

		// Only ADevSensor devices supply a Unit; any other device gets the error variant of the
		// dialog.
		if (!(device instanceof ADevSensor)) {
			dismissProgress();
			showErrorDialog(true);
			return;
		}

		Unit u = ((ADevSensor) device).getUnit(graphType);

		if (values != null && !values.isEmpty()) {
			// The window ends at c and spans dur hours; in day mode dur is 24, so globalMin = c -
			// 86,400,000 ms.
			globalMax = c.getTime();
			globalMin = globalMax - dur * 60 * 60 * 1000L; // limit to chosen
															// view/period
			long diff = globalMax - globalMin;

			List<Long> datoX = new ArrayList<Long>();
			List<Double> datoY = new ArrayList<Double>();

			plot.setDomainBoundaries((Number) globalMin, (Number) globalMax, BoundaryMode.FIXED);

			// Entries may be Map entries or two-element lists of x then y; other shapes are
			// skipped, and entries that fail to convert are logged and skipped.
			for (Object entry : values) {
				List<Double> itm = new ArrayList<Double>(2);
				try {
					if (entry instanceof Entry<?, ?>) {
						Entry<Number, Number> ent = (Entry<Number, Number>) entry;
						itm.add(0, ent.getKey().doubleValue());
						itm.add(1, ent.getValue().doubleValue());
					} else if (entry instanceof ArrayList<?>) {
						ArrayList<Number> ent = (ArrayList<Number>) entry;
						itm.add(0, ent.get(0).doubleValue());
						itm.add(1, ent.get(1).doubleValue());
					} else {
						// Unsupported value format
						continue;
					}
				} catch (Exception e) {
					IHUtils.logWarningWithThrowable("IH_GraphActivity",
							"Error graph value", e);
					continue;
				}

				// Only a lower bound is applied, so the extra previous-period data fetched by
				// loadGraph is dropped from the main series; y values go through the unit's
				// convertValue.
				if (itm.get(0) >= globalMin) {
					datoX.add(itm.get(0).longValue());
					datoY.add(u.convertValue(itm.get(1)));
				}
			}
			// Values that exist but none inside the window show the warning ("no data") variant of
			// the dialog.
			if (datoY.isEmpty()) {
				dismissProgress();
				showErrorDialog(false);
				return;
			}

			String seriesTitle = "";

			// Tick steps are in milliseconds: 1.44E07 is 4 hours for a day, 8.64E07 is 1 day for a
			// week, and 3.456E08 is 4 days for a month; year and custom ranges are split into 6
			// parts instead.
			if (curPeriod == 0) {
				SimpleDateFormat df = new SimpleDateFormat("EEE dd LLL", Locale.getDefault());
				seriesTitle = getString(
						GraphUtils.curPeriodLabels[curPeriod],
						df.format(c), "");
				plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 1.44E07);
				plot.setDomainValueFormat(GraphUtils.createTimeFormat());
			} else if (curPeriod == 3) {
				SimpleDateFormat df = new SimpleDateFormat("dd LLL yyyy", Locale.getDefault());
				seriesTitle = getString(
						GraphUtils.curPeriodLabels[curPeriod],
						df.format(new Date(globalMin)), df.format(c));
				plot.setDomainStep(XYStepMode.SUBDIVIDE, 6d);
				plot.setDomainValueFormat(GraphUtils
						.createDayMonthYearFormat());
			} else if (curPeriod == 1) { // Week
				SimpleDateFormat df = new SimpleDateFormat("EEE dd LLL", Locale.getDefault());
				seriesTitle = getString(
						GraphUtils.curPeriodLabels[curPeriod],
						df.format(new Date(globalMin)), df.format(c));
				plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 8.64E07);
				plot.setDomainValueFormat(GraphUtils.createDateTimeFormat());
			} else if (curPeriod == 4) {
				SimpleDateFormat df = new SimpleDateFormat("dd LLL yyyy", Locale.getDefault());
				seriesTitle = getString(
						GraphUtils.curPeriodLabels[curPeriod],
						df.format(new Date(globalMin)), df.format(c));
				plot.setDomainStep(XYStepMode.SUBDIVIDE, 6d);
				plot.setDomainValueFormat(GraphUtils
						.createDayMonthYearFormat());
			} else {
				SimpleDateFormat df = new SimpleDateFormat("EEE dd LLL", Locale.getDefault());
				seriesTitle = getString(
						GraphUtils.curPeriodLabels[curPeriod],
						df.format(new Date(globalMin)), df.format(c));
				plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 3.456E08);
				plot.setDomainValueFormat(GraphUtils.createDayMonthFormat());
			}

			d1 = new SimpleXYSeries(datoX, datoY, seriesTitle);
			LineAndPointFormatter sf1 = new LineAndPointFormatter(
					Color.rgb(0, 100, 200), Color.rgb(0, 100, 100), Color
							.argb(32, 0, 30, 200), (PointLabelFormatter) null);
			Paint lp1 = sf1.getLinePaint();
			lp1.setStrokeWidth(3);
			sf1.setLinePaint(lp1);
			plot.addSeries(d1, sf1);

			// The previous-period series is drawn unless the range is custom or the
			// SHOW_GRAPH_PREVIOUSSERIE preference, true by default, is turned off.
			if (curPeriod != 4
					&& uiSettings.getBoolean("SHOW_GRAPH_PREVIOUSSERIE", true)) {

				List<Long> pDatoX = new ArrayList<Long>();
				List<Double> pDatoY = new ArrayList<Double>();

				long periodStart = globalMin;
				// The previous period is the same length just before globalMin; in day mode
				// prevStart = globalMin - 86,400,000 ms.
				long prevStart = periodStart - dur * 60 * 60 * 1000L;

				// Prepare previous period serie, shifted onto the current period
				for (Object entry : values) {
					List<Double> itm = new ArrayList<Double>(2);

					if (entry instanceof Entry<?, ?>) {
						Entry<Number, Number> ent = (Entry<Number, Number>) entry;
						itm.add(0, ent.getKey().doubleValue());
						itm.add(1, ent.getValue().doubleValue());
					} else if (entry instanceof ArrayList<?>) {
						ArrayList<Number> ent = (ArrayList<Number>) entry;
						itm.add(0, ent.get(0).doubleValue());
						itm.add(1, ent.get(1).doubleValue());
					} else {
						continue;
					}

					// Points from about prevStart up to periodStart are moved forward by diff, one
					// period length, so they line up under the current series.
					if (itm.get(0) >= prevStart - dur
							&& itm.get(0) <= periodStart) {
						pDatoX.add(itm.get(0).longValue() + diff);
						pDatoY.add(u.convertValue(itm.get(1)));
					}

				}

				SimpleDateFormat df = new SimpleDateFormat("EEE dd LLL", Locale.getDefault());
				String pSeriesTitle = getString(
						GraphUtils.prevPeriodLabels[curPeriod],
						df.format(new Date(periodStart)));

				SimpleXYSeries pd1 = new SimpleXYSeries(pDatoX, pDatoY, pSeriesTitle);
				LineAndPointFormatter sf2 = new LineAndPointFormatter(Color.rgb(255, 66, 66),
						Color.rgb(240, 0, 0), null, (PointLabelFormatter) null);

				plot.addSeries(pd1, sf2);

			}

			plot.setRangeLabel(getString(u.getDisplay()) + " ("
					+ u.getValue() + ")");

			// The plot is attached and drawn before calculateMinMaxVals, and the y range is then
			// read back from its computed values.
			gl.addView(plot);

			plot.redraw();
			plot.calculateMinMaxVals();

			viewMin = new PointF(globalMin, plot.getCalculatedMinY().floatValue());
			viewMax = new PointF(globalMax, plot.getCalculatedMaxY().floatValue());
			float maxY = viewMax.y;
			float minY = viewMin.y;

            // With min 10 and max 30, add is 2 and the range becomes 8 to 32; if SHOW_GRAPH_ZERO
            // is on and the minimum is above zero, the bottom becomes 0 but the padding still uses
            // the original minimum, giving -2 to 32.
            if (uiSettings.getBoolean("SHOW_GRAPH_ZERO", false) && viewMin.y > 0)
                minY = 0;
			double add = (maxY - viewMin.y) * 0.1;

			plot.setRangeBoundaries(minY - add, viewMax.y + add, BoundaryMode.FIXED);

			dismissProgress();

		} else {
			dismissProgress();
			// A null list (load failure) shows the error title and an empty list the warning
			// title.
			showErrorDialog(values == null);
		}
	}

	/**
	 * Exceptions from dismissing are printed rather than thrown; the field is cleared either way.
	 */
	private void dismissProgress() {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		dialog = null;
	}

	/**
	 * true selects the error title and the msg_errgraphdata text, false the warning title and
	 * msg_nographdata. The dialog can only be closed with its button, and a failure to show it is
	 * logged.
	 */
	private void showErrorDialog(boolean error) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setIcon(DrawableRes.ic_block_black_48dp)
				.setTitle(error ? StringRes.error : StringRes.warning)
				.setMessage(error ? StringRes.msg_errgraphdata
						: StringRes.msg_nographdata)
				.setCancelable(false)
				.setNeutralButton(StringRes.menu_close,
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog,
									final int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = bld.create();
		try {
			alert.show();
		} catch (Exception e) {
			IHUtils.logErrorWithThrowable("IH_GraphActivity",
					"Could not display error popup", e);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuRes.activity_graph_gen, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The home item opens the parameters dialog here; back navigation is handled by the
		// toolbar listener set in onCreate.
		if (id == android.R.id.home || id == IdRes.menu_confgraph) {
			GraphParamsDialog cd = new GraphParamsDialog(this);
			cd.show();
			return true;
		} else if (id == IdRes.menu_resetview && plot != null) {
			// Reset view puts the domain back to the full period window without reloading data.
			plot.setDomainBoundaries((Number) globalMin, (Number) globalMax,
					BoundaryMode.FIXED);
			viewMin.x = globalMin;
			viewMax.x = globalMax;
			plot.redraw();
			return true;
		} else if (id == IdRes.menu_choosegraph) {
			// The device list is iterated while holding its lock, and only dimensions of graphable
			// ADevSensor devices whose getGraphType is 1 are offered.
			List<IHDevice> devices = ihMain.getDevices();

			final List<GraphDimension> graphableDims = new ArrayList<GraphDimension>();
			if (devices != null && devices.size() > 0) {
				synchronized (devices) {
					for (IHDevice curDevice : devices) {
						if (curDevice instanceof ADevSensor
								&& ((ADevSensor) curDevice).isGraphable()) {
							for (GraphDimension gd : ((ADevSensor) curDevice)
									.getGraphDimensions()) {
								if (gd.getGraphType() == 1) {
									graphableDims.add(gd);
								}
							}
						}
					}
				}
			}

			// devNames and graphableDims share indices, so position in the adapter and item in the
			// click handler select the same dimension.
			String[] devNames = new String[graphableDims.size()];
			int i = 0;
			for (GraphDimension d : graphableDims) {
				devNames[i] = d.getDevice().getName();
				i++;
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					GraphActivity.this,
					LayoutRes.graph_selectlist,
					android.R.id.text1, devNames) {

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// Use super class to create the View
					View v = super.getView(position, convertView, parent);
					TextView tv = (TextView) v.findViewById(android.R.id.text1);
					TextView tv2 = (TextView) v.findViewById(android.R.id.text2);
					ImageView img = (ImageView) v.findViewById(android.R.id.icon);

					try {
						tv.setText(devNames[position]);
						tv2.setText(graphableDims.get(position).getDisplay());
						img.setImageResource(graphableDims.get(position).getIcon());

					} catch (Exception e) {
						e.printStackTrace();
					}

					return v;
				}

			};

			AlertDialog.Builder builder = new AlertDialog.Builder(
					GraphActivity.this);
			builder.setTitle(
					StringRes.menu_choosegraph).setIcon(
					DrawableRes.ic_folder_black_48dp)
					.setAdapter(adapter,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int item) {
									GraphDimension gd = graphableDims
											.get(item);
									// Clearing values before loadGraph makes the new device's data
									// replace the old chart.
									values = null; // force refresh
									setDevice(gd.getDevice(),
											gd.getDataType());
									setTitle(device.getName());
									loadGraph();
									dialog.dismiss();
								}
							})
					.setNegativeButton(StringRes.menu_close,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});

			AlertDialog alert = builder.create();
			alert.show();

			return true;

		}

		return super.onOptionsItemSelected(item);
	}

	private void setDevice(IHDevice dev, int dataType) {
		// The analytics event is recorded before the device and data type change.
		AnalyticsTracker.getInstance().trackDeviceEvent(dev, String.valueOf(dataType));
		this.device = dev;
		this.graphType = dataType;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {

		// Returning true consumes every event. A second finger more than 5 px away starts a pinch,
		// lifting any finger ends the gesture, and a first touch starts a drag.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN: {
			lastPinchDistance = pointerDistance(ev);

			if (lastPinchDistance > 5f) {
				touchMode = 2;
			}
			break;
		}

		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP: {
			touchMode = 0;
			break;
		}

		case MotionEvent.ACTION_DOWN: {
			touchStart = new PointF(ev.getX(), ev.getY());
			touchMode = 1;
			touching = true;
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			if (touchMode == 1) {
				// scroll
				PointF oldFirstTouch = touchStart;
				touchStart = new PointF(ev.getX(), ev.getY());
				// The pixel delta is old minus new, so dragging the finger left gives a positive
				// pan and moves the window later in time.
				scroll(oldFirstTouch.x - touchStart.x);
				// redraw
				plot.setDomainBoundaries(Float.valueOf(viewMin.x),
						Float.valueOf(viewMax.x),
						BoundaryMode.FIXED);
				plot.redraw();
			} else if (touchMode == 2) {
				float oldDist = lastPinchDistance;
				lastPinchDistance = pointerDistance(ev);
				// The ratio is old distance over new, so spreading the fingers gives a value below
				// 1, which narrows the window and zooms in.
				zoom(oldDist / lastPinchDistance);
				plot.setDomainBoundaries(
						Float.valueOf(viewMin.x),
						Float.valueOf(viewMax.x),
						BoundaryMode.FIXED);
				plot.setDomainValueFormat(GraphUtils
						.createDateTimeFormat());
				// After a zoom the axis is split into 6 labelled parts in landscape and 4 in
				// portrait, with date and time labels.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					plot.setDomainStep(XYStepMode.SUBDIVIDE, 6d);
				else
					plot.setDomainStep(XYStepMode.SUBDIVIDE, 4d);
				plot.redraw();
			}
			break;
		}
		default:
			break;
		}
		return true;
	}

	/**
	 * Keeps the window's midpoint and scales its span. For example, a 24-hour span with scale 0.5
	 * becomes 12 hours around the same centre, and scale 2 doubles it.
	 */
	private void zoom(float scale) {
		float domainSpan = viewMax.x - viewMin.x;
		float domainMidPoint = viewMax.x - domainSpan / 2f;
		float offset = domainSpan * scale / 2f;

        // Zoom is ignored unless the series has at least three points, since it reads the x of the
        // third-last point.
        if (d1.size() >= 3) { // Needs at least 3 points
		viewMin.x = domainMidPoint - offset;
		viewMax.x = domainMidPoint + offset;

		// The window still reaches back at least to the third-last point and forward at least to
		// the second point, which limits how far it can narrow.
		viewMin.x = Math.min(viewMin.x,
				d1.getX((d1.size() - 3)).floatValue());

		viewMax.x = Math.max(viewMax.x,
				d1.getX(1).floatValue());

		clampBounds();
        }
	}

	/**
	 * Converts pixels to milliseconds using the window span over the plot width. With 86,400,000
	 * ms over 1000 px, each pixel is 86,400 ms, so a 100 px drag moves the window by 8,640,000 ms.
	 */
	private void scroll(float pan) {
		if (d1.size() <= 0) {
			return;
		}

		float domainSpan = viewMax.x - viewMin.x;
		float step = domainSpan / plot.getWidth();
		float offset = pan * step;
		viewMin.x += offset;
		viewMax.x += offset;

		clampScroll(domainSpan);
	}

	/**
	 * Keeps the span unchanged and shifts the window back inside globalMin..globalMax; only one
	 * edge is checked, so a span wider than the period stays pinned to the start.
	 */
	private void clampScroll(float span) {
		if (d1.size() <= 0) {
			return;
		}

		float minX = globalMin;
		float maxX = globalMax;

		if (viewMin.x < minX) {
			viewMin.x = minX;
			viewMax.x = minX + span;
		} else if (viewMax.x > maxX) {
			viewMax.x = maxX;
			viewMin.x = maxX - span;
		}
	}

	/**
	 * Clips each edge on its own, so unlike clampScroll this can shrink the span when zooming out
	 * past the period.
	 */
	private void clampBounds() {
		if (d1.size() <= 0) {
			return;
		}

		float minX = globalMin;
		float maxX = globalMax;
		if (viewMin.x < minX) {
			viewMin.x = minX;
		}
		if (viewMax.x > maxX) {
			viewMax.x = maxX;
		}
	}

	/**
	 * Straight-line distance in pixels between pointers 0 and 1; it is only called while at least
	 * two pointers are down.
	 */
	private float pointerDistance(MotionEvent ev) {
		float x = ev.getX(0) - ev.getX(1);
		float y = ev.getY(0) - ev.getY(1);

		return (float) Math.sqrt(x * x + y * y);
	}
}
