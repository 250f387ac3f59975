/*
 * Draws a small line chart of one sensor value over a chosen period inside a dashboard widget.
 * setupWidget reads the chosen dimension and timeframe from the widget's saved parameters, falling
 * back to the device's main dimension. It then registers the widget as a device observer, wires a
 * click that opens the full graph, and triggers the first load. startLoadGraphData fetches twice
 * the displayed period through the device's connector and passes the result to setupGraphPreview,
 * which builds a fresh XYPlot clipped to the last period. The timeframe and graph menus write
 * their choice into the widget definition, save all pages and reload, sharing the dimension,
 * timeframe and listData fields with the load path.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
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
import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.connectors.interfaces.IGraphableHandler;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.Unit;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.graph.GraphUtils;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DashGraphWidget extends IHDashDeviceWidget implements IWidgetConfigurable {
	private static final String TAG = "IH_DashGraphWidget";
	public static int WIDGET_LAYOUTRESOURCE = R.layout.widget_graph_dash;
	public static int WIDGET_DESCRIPTION = R.string.widget_graph_dash_desc;
	private static final String PARAM_GRAPH = "graph";
	private static final String PARAM_TIMEFRAME = "timeframe";
	
	/**
	 * Rebuilt on every preview; the previous plot is removed from the layout first.
	 */
	private XYPlot mySimpleXYPlot = null;
	/**
	 * Right edge of the domain in milliseconds, set to the load time in setupGraphPreview.
	 */
	private Long xAxisMainMax = 0L;
	/**
	 * Left edge of the domain: xAxisMainMax minus the period in hours; points older than this are
	 * dropped.
	 */
	private Long xAxisMainMin = 0L;
	/**
	 * Last result of the background load, or null when the fetch failed.
	 */
	List<Map.Entry<Long, Double>> listData = null;
	/**
	 * 0 day, 1 week, 2 month, 3 year; any other value leaves both start dates at now, so the
	 * period is 0 hours and no domain label or step is set.
	 */
	private int timeframe = 0;
	/**
	 * Series being shown; null until setupWidget resolves it, and replaced by configure().
	 */
	private GraphDimension dimension = null;
	
	public DashGraphWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void updateWidget() {
		// Demo mode only shows the placeholder icon set up in setupWidget, so nothing is fetched.
		if(!isDemoMode()) {
			if(mDevice!=null) {
				startLoadGraphData();
			}
		}
	}
	
	@Override
	public void setupWidget() {
		super.setupWidget();
	
        // Widget reloading process
		final FrameLayout layout = (FrameLayout)findViewById(R.id.dashwidget_bg);
		// Demo mode replaces the widget content with a static chart icon instead of a plot.
		if(isDemoMode()) {
			if(layout!=null) layout.removeAllViews();
			ImageView imageView = new ImageView(activity);
			imageView.setImageResource(R.drawable.ic_insert_chart_black_48dp);
			imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			layout.addView(imageView);
		} else {
			if(!isInEditMode()) {
				if (mDevice != null) {
					// PARAM_GRAPH holds a data type id, not a list index; getGraphDimension maps
					// it back and returns the main dimension for an unknown id.
					if(mParams!=null&&mParams.get(PARAM_GRAPH)!=null) {
						try {
							dimension = getGraphDimension(Integer.parseInt(mParams.get(PARAM_GRAPH)));
						} catch(Exception ex) {
							IHUtils.logErrorWithThrowable(TAG, "Could not read graph pref", ex);
						}
					}

					// Covers both a missing parameter and one that failed to parse.
					if(dimension==null) {
						dimension = ((ADevSensor)mDevice).getMainGraphDimension();
					}
					// Balanced by deleteObserver in onDetachedFromWindow.
					mDevice.addObserver(this);
					
					// The listener reads dimension and timeframe when clicked, so later menu
					// changes apply without rewiring it.
					setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							ADevSensor dev = (ADevSensor) mDevice;
							// The full graph opens only for a graphable device with at least one
							// dimension; otherwise the click does nothing.
							if(dev.isGraphable() && (dev.getGraphDimensions()!=null) && (dev.getGraphDimensions().size()>0) ) {
								trackWidgetAction();
								if(dimension!=null) {
									GraphUtils.showGraph(activity, mDevice, dimension, timeframe);
								} else {
									GraphUtils.showMainGraph(activity, mDevice, timeframe);
								}
							}
						}
					});

					// An unparsable value keeps the current timeframe, which is 0 (one day) on
					// first setup.
					if(mParams!=null&&mParams.get(PARAM_TIMEFRAME)!=null) {
						try {
							timeframe = Integer.parseInt((mParams.get(PARAM_TIMEFRAME)));
						} catch(Exception ex) {
							IHUtils.logErrorWithThrowable(TAG, "Could not read timeframe pref", ex);
						}
					}
					// First load, done only after dimension and timeframe are resolved because
					// startLoadGraphData reads both.
					updateWidget();
				}
			}
		}
	}

	// Methods related to graph display
    void startLoadGraphData() {
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

    	// Start async task for graph data to be loaded
    	TextView msg = (TextView)findViewById(R.id.graphmsg);
    	if(msg!=null) {
    		msg.setText(R.string.msg_reloadinggraph);
    	}
    	
    	// The fetch window is twice the displayed window: for timeframe 1 at now, startGraphTime
    	// is one week back and requestedStartDate two weeks back. The extra older half is filtered
    	// out later by xAxisMainMin.
    	final GregorianCalendar todayCalendar = new GregorianCalendar();
    	final GregorianCalendar startGraphTimeCalendar = new GregorianCalendar();  	
    	final GregorianCalendar requestedStartDateCalendar = new GregorianCalendar();
		final Date today = todayCalendar.getTime();
		startGraphTimeCalendar.setTime(today);
		requestedStartDateCalendar.setTime(today);
		// Start 1 day/week/month/1y earlier
    	if(timeframe == 0) {
    		startGraphTimeCalendar.add(Calendar.DAY_OF_YEAR, -1);
    		requestedStartDateCalendar.add(Calendar.DAY_OF_YEAR, -2);
    	} else if(timeframe == 1) {
    		startGraphTimeCalendar.add(Calendar.WEEK_OF_YEAR, -1);
    		requestedStartDateCalendar.add(Calendar.WEEK_OF_YEAR, -2);
    	} else if(timeframe == 2) {
    		startGraphTimeCalendar.add(Calendar.MONTH, -1);
    		requestedStartDateCalendar.add(Calendar.MONTH, -2);
    	} else if(timeframe == 3) {
    		requestedStartDateCalendar.add(Calendar.YEAR, -2);
    		startGraphTimeCalendar.add(Calendar.YEAR, -1);
    	}
    	final Date requestedStartDate = requestedStartDateCalendar.getTime();	
    	final Date startGraphTime = startGraphTimeCalendar.getTime();
    	
		// Fetch runs in doInBackground; any failure, including a null dimension or a connector
		// that is not an IGraphableHandler, yields null, which onPostExecute reports as a graph
		// data error.
		final IHAsyncTask<Void, Void, List<Map.Entry<Long, Double>>> loadGraphData = new IHAsyncTask<Void, Void, List<Map.Entry<Long, Double>>>() {
			long hourInt = 0L;
			
			@Override
			protected List<Map.Entry<Long, Double>> doInBackground(Void... voids) {
				List<Map.Entry<Long, Double>> result;
				try {
					int graphId = dimension.getDataType();
					IGraphableHandler connector = (IGraphableHandler)mDevice.getConnector();
					result = connector.getGraphableValues(mDevice, graphId, requestedStartDate, today);
				} catch (Exception e) {
					e.printStackTrace();
					IHUtils.logWarning(TAG, "Error getting values");
					result = null;
				}
				
				return result;
			}
	
			@Override
			protected void onPostExecute(List<Map.Entry<Long, Double>> result) {
				listData = result;
				// Width of the displayed window in whole hours, e.g. 24 for a day, 168 for a week,
				// 720 for a 30-day month; integer division drops any remainder.
				hourInt = (today.getTime()-startGraphTime.getTime()) / (1000*60*60);
				
				if(listData!=null && listData.size()>0) {
					// The load time is passed as the parameter named startGraphTime, so inside
					// setupGraphPreview it is the right edge of the axis.
					setupGraphPreview(today, (int)hourInt);
				} else {
					TextView msg = (TextView)findViewById(R.id.graphmsg);
			    	if(msg!=null) {
			    		msg.setText(R.string.msg_errgraphdata);
			    	}
				}
			}
		};
		loadGraphData.launch();
    }
    
    /**
     * Builds a new plot in graphplace from listData, with startGraphTime as the right edge of the
     * domain and hourInt as the window width in hours.
     */
    private void setupGraphPreview(Date startGraphTime, int hourInt) {
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.graphplace);
		if(layout!=null) {
			// Clears the previous plot so repeated reloads do not stack charts.
			layout.removeAllViews();
			
			// Label size is the theme's small text size divided by 1.6, e.g. 21 px gives (int)13.1
			// = 13 px; if the attribute is missing, -1/1.6 truncates to 0.
			TypedValue typedValue = new TypedValue();
   			getContext().getTheme().resolveAttribute(android.R.attr.textAppearanceSmall, typedValue, true);
   			final int[] textSizeAttr = new int[] { android.R.attr.textSize };
   			TypedArray a = getContext().obtainStyledAttributes(typedValue.data, textSizeAttr);
   			int textSize = (int) (a.getDimensionPixelSize(0, -1)/1.6);
   			a.recycle();

		   	// initialize our XYPlot reference:
			mySimpleXYPlot = new XYPlot(getContext(), "graph");
			// Every plot background and the border are made transparent so the widget's own
			// background shows through.
			mySimpleXYPlot.getGraphWidget().getGridBackgroundPaint().setColor(android.graphics.Color.TRANSPARENT);
			mySimpleXYPlot.getBackgroundPaint().setColor(android.graphics.Color.TRANSPARENT);
			mySimpleXYPlot.getGraphWidget().getBackgroundPaint().setColor(android.graphics.Color.TRANSPARENT);
			mySimpleXYPlot.getGraphWidget().getRangeGridLinePaint().setPathEffect(new DashPathEffect(new float[]{1,1}, 1)); // dashed range grid lines
			mySimpleXYPlot.setBorderStyle(Plot.BorderStyle.SQUARE, null, null);
			mySimpleXYPlot.getBorderPaint().setColor(android.graphics.Color.TRANSPARENT);
			mySimpleXYPlot.setDomainLabel("");
			mySimpleXYPlot.setMarkupEnabled(false);
			mySimpleXYPlot.getGraphWidget().setClippingEnabled(true);

			mySimpleXYPlot.getGraphWidget().setMarginLeft(8.f);
			mySimpleXYPlot.getGraphWidget().setMarginBottom(5.f);

	        int textColor = IHUtils.getTextColorPrimary(getContext());
	        
	        // The size of 20 is overwritten by textSize below; domain labels are centred under
	        // ticks, range labels right-aligned against the axis.
	        Paint p = new Paint();
	        p.setTextSize(20);
	        p.setColor(textColor);
	        p.setSubpixelText(true);
	        p.setAntiAlias(true);
	        p.setTextAlign(Paint.Align.CENTER);
	        p.setTextSize(textSize);
	        
	        Paint p2 = new Paint();
	        p2.setColor(textColor);
	        p2.setSubpixelText(true);
	        p2.setAntiAlias(true);
	        p2.setTextAlign(Paint.Align.RIGHT);
	        p2.setTextSize(textSize);
	        
	        mySimpleXYPlot.getGraphWidget().setDomainLabelPaint(p);
	        mySimpleXYPlot.getGraphWidget().setRangeLabelPaint(p2);
	        mySimpleXYPlot.getGraphWidget().setDomainOriginLabelPaint(p);
	        mySimpleXYPlot.getGraphWidget().setRangeOriginLabelPaint(p2);

			// With title, legend and axis-label widgets removed below, the graph widget is set to
			// fill the whole plot.
			mySimpleXYPlot.getGraphWidget().position(0, XLayoutStyle.ABSOLUTE_FROM_LEFT, 0, YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.LEFT_TOP);
			mySimpleXYPlot.getGraphWidget().setSize(new SizeMetrics(1, SizeLayoutType.FILL, 1, SizeLayoutType.FILL));

			mySimpleXYPlot.setRangeValueFormat(new DecimalFormat("0.0"));
			
			mySimpleXYPlot.setTitle("");
			mySimpleXYPlot.getLayoutManager().remove(mySimpleXYPlot.getDomainLabelWidget());
			mySimpleXYPlot.getLayoutManager().remove(mySimpleXYPlot.getTitleWidget());
			mySimpleXYPlot.getLayoutManager().remove(mySimpleXYPlot.getLegendWidget());
			mySimpleXYPlot.getLayoutManager().remove(mySimpleXYPlot.getRangeLabelWidget());

			Date timeFrom = startGraphTime;
			Unit unit = ((ADevSensor)mDevice).getUnit(dimension.getDataType());

			if(listData!=null && !listData.isEmpty()) {
				// Example for one day: xAxisMainMin = xAxisMainMax - 24*3,600,000 = xAxisMainMax -
				// 86,400,000 ms.
				xAxisMainMax = timeFrom.getTime();
				xAxisMainMin = xAxisMainMax - (hourInt*60*60*1000L);
				
				ArrayList<Long> xValues = new ArrayList<Long>();
				ArrayList<Number> yValues = new ArrayList<Number>();

				// Fixed domain so the axis always spans the full period even when data is sparse.
				mySimpleXYPlot.setDomainBoundaries(xAxisMainMin, xAxisMainMax, BoundaryMode.FIXED);
				String label = null;

				// Points are accepted as Map.Entry or as a two-element list of numbers; anything
				// else is skipped, and a cast or index failure is logged and the point skipped.
				for(Object obj: listData) {
					ArrayList point = new ArrayList(2);
					try {
						if(obj instanceof Map.Entry) {
							@SuppressWarnings("rawtypes")
							Map.Entry entry = (Map.Entry)obj;
							
							point.add(0, ((Number)entry.getKey()).doubleValue());
							point.add(1, ((Number)entry.getValue()).doubleValue());
						} else if(obj instanceof ArrayList) {
							@SuppressWarnings("rawtypes")
							ArrayList pointObj = (ArrayList) obj;
							point.add(0, ((Number)pointObj.get(0)).doubleValue());
							point.add(1, ((Number)pointObj.get(1)).doubleValue());
						} else {
							continue;
						}
					} catch(Exception ex) {
						IHUtils.logWarningWithThrowable(TAG, "Error adding graph point", ex); 
						continue;
					}
					
					// Keys are treated as millisecond timestamps; only the lower bound is checked,
					// so newer points rely on the fixed domain and clipping.
					if( ((Double)point.get(0)) >= xAxisMainMin) {
						xValues.add(((Double)point.get(0)).longValue());
						// Values are converted into the dimension's display unit before plotting.
						yValues.add(unit.convertValue(((Double)point.get(1))));
					}
				}
				
				// If every point was filtered out, no plot is added and the layout stays empty.
				if(!yValues.isEmpty()) {
					// Tick spacing per period: day every 4 hours, week every day, month every 4
					// days, year split into 6 parts. The day label gets a single date and an empty
					// second argument.
					if(timeframe == 0) {
						SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE dd LLL", Locale.getDefault());
						label = activity.getString(GraphUtils.curPeriodLabels[timeframe], dateFormatter.format(startGraphTime), "");
						mySimpleXYPlot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, (4*60*60*1000));
						mySimpleXYPlot.setDomainValueFormat(GraphUtils.createTimeFormat());
					} else if(timeframe == 3) {
						SimpleDateFormat dateFormatter = new SimpleDateFormat("dd LLL yyyy", Locale.getDefault());
						label = activity.getString(GraphUtils.curPeriodLabels[timeframe], dateFormatter.format(new Date(xAxisMainMin)), dateFormatter.format(startGraphTime));
						mySimpleXYPlot.setDomainStep(XYStepMode.SUBDIVIDE, 6);
						mySimpleXYPlot.setDomainValueFormat(GraphUtils.createDayMonthYearFormat());
					} else if(timeframe == 1) {
						SimpleDateFormat weekFmt = new SimpleDateFormat("EEE dd LLL", Locale.getDefault());
						label = activity.getString(GraphUtils.curPeriodLabels[timeframe], weekFmt.format(new Date(xAxisMainMin)), weekFmt.format(startGraphTime));
						mySimpleXYPlot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, (1*24*60*60*1000));
						mySimpleXYPlot.setDomainValueFormat(GraphUtils.createDateTimeFormat());
					} else if(timeframe == 2) {
						SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE dd LLL", Locale.getDefault());
						label = activity.getString(GraphUtils.curPeriodLabels[timeframe], dateFormatter.format(new Date(xAxisMainMin)), dateFormatter.format(startGraphTime));
						mySimpleXYPlot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, (4*24*60*60*1000));
						mySimpleXYPlot.setDomainValueFormat(GraphUtils.createDayMonthFormat());
					}
																	
					SimpleXYSeries ySeries = new SimpleXYSeries(xValues,
							yValues, label);
	
					int DARK_BLUE = Color.rgb(0,100,200);
					// Line in dark blue, vertices fully transparent, area under the line filled
					// with a translucent blue.
					LineAndPointFormatter series1Format = new LineAndPointFormatter(DARK_BLUE, android.graphics.Color.argb(0, 0, 100, 100), Color.argb(32, 0, 30, 200), (PointLabelFormatter) null);
					Paint axisPaint = series1Format.getLinePaint();
					axisPaint.setStrokeWidth(2);
					series1Format.setLinePaint(axisPaint);
					axisPaint = series1Format.getVertexPaint();
					axisPaint.setStrokeWidth(1);
					series1Format.setVertexPaint(axisPaint);
	
					mySimpleXYPlot.addSeries(ySeries, series1Format);
					TextView legendLabel = (TextView)findViewById(R.id.graphlegend);
					// Legend shows the unit's display name followed by its value in brackets.
					legendLabel.setText(getContext().getString(unit.getDisplay())+" ("+unit.getValue()+")");
					legendLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

					layout.addView(mySimpleXYPlot);
					
					// The plot is attached and drawn before the calculated Y extremes are read for
					// padding.
					mySimpleXYPlot.redraw();
					mySimpleXYPlot.calculateMinMaxVals();
					
					PointF minXY = new PointF(xAxisMainMin, mySimpleXYPlot.getCalculatedMinY().floatValue());
					PointF maxXY = new PointF(xAxisMainMax, mySimpleXYPlot.getCalculatedMaxY().floatValue());

					// Padding example: min 20 and max 30 give a range of 18 to 33; min -5 becomes
					// -5.5 and max -2 becomes -1.8. With SHOW_GRAPH_ZERO a positive minimum is
					// replaced by 0, which stays 0.
					double minBound = minXY.y;
					if(prefs.getBoolean("SHOW_GRAPH_ZERO", false)) {
				    	if(minXY.y > 0) minBound = 0;
					}
					if(minBound < 0) minBound *= 1.1; else minBound *= 0.9;
					double maxBound = maxXY.y;
					if(maxBound < 0) maxBound *= 0.9;  else maxBound *= 1.1;
					
					// The fixed range replaces the automatic one with the padded bounds.
					mySimpleXYPlot.setRangeBoundaries(minBound, maxBound, BoundaryMode.FIXED);
				}
			}  else {
				IHUtils.logError(TAG, "Error : no data to graph");
			}
		}
    }


	/**
	 * Adds a reload entry that reruns the fetch with the current dimension and timeframe.
	 */
	@Override
	public List<DialogItem> getRootMenuItems() {
		List<DialogItem> items = super.getRootMenuItems();

		items.add(new IconItem() {
			@Override
			public String getName(Context context) {
				return context.getString(R.string.menu_reload);
			}

			@Override
			public boolean onClick(IHDevActivity activity, View v) {
				startLoadGraphData();
				return true;
			}

			@Override
			public int getIconResource() {
				return R.drawable.ic_refresh_black_48dp;
			}
		});

		return items;
	}

	/**
	 * Adds a timeframe picker, plus a graph picker when the device offers more than one generic
	 * dimension.
	 */
	@Override
	public List<DialogItem> getConfigurationMenuItems() {
		List<DialogItem> items = super.getConfigurationMenuItems();

		items.add(new IconItem() {
			@Override
			public String getName(Context context) {
				return context.getString(R.string.graph_timeframe);
			}

			@Override
			public boolean onClick(IHDevActivity activity, View v) {
				final DashboardActivity dashboard = (DashboardActivity) activity;
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(R.string.graph_timeframe);

				// Preselects the saved timeframe, or the first entry (day) when none is saved or
				// it fails to parse.
				int index = 0;
				if(mParams.get(PARAM_TIMEFRAME)!=null) {
					try {
						index = Integer.parseInt((mParams.get(PARAM_TIMEFRAME)));
					} catch(Exception ex) {
						IHUtils.logErrorWithThrowable(TAG, "Could not read timeframe pref", ex);
					}
				}
	
				builder.setSingleChoiceItems(R.array.graph_timeframes_static, index, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The in-memory timeframe changes only when this widget's definition is
						// found; pages are saved and data reloaded either way.
						DashWidgetDef wdef = dashboard.findWidgetDefById(id);

						if(wdef!=null) {
							wdef.params.put(PARAM_TIMEFRAME, String.valueOf(which));
							timeframe = which;
						} else {
							IHUtils.logError(TAG, "Could not save timeframe pref");
						}

						dashboard.saveAllPages();
						startLoadGraphData();
						dialog.dismiss();
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();

				return true;
			}

			@Override
			public int getIconResource() {
				return R.drawable.ic_date_range_black_48dp;
			}
		});

		if((mDevice instanceof ADevSensor) && (((ADevSensor)mDevice).getGenericGraphDimensions()!= null) && (((ADevSensor)mDevice).getGenericGraphDimensions().size()> 1)) {
			items.add(new IconItem() {
				@Override
				public String getName(Context context) {
					return context.getString(R.string.menu_choosegraph);
				}

				@Override
				public boolean onClick(IHDevActivity activity, View v) {
					configure();
					return true;
				}

				@Override
				public int getIconResource() {
					return R.drawable.ic_folder_black_48dp;
				}
			});
		}

		return items;
	}

	/**
	 * Returns the first generic dimension whose data type equals dataType, else the device's main
	 * dimension.
	 */
	public GraphDimension getGraphDimension(int dataType) {
		GraphDimension result = ((ADevSensor)mDevice).getMainGraphDimension();

		List<GraphDimension> dims = ((ADevSensor)mDevice).getGenericGraphDimensions();
		if(dims!=null&&dims.size()>0) {
			for(GraphDimension dim: dims) {
				if(dim.getDataType()==dataType ) {
					result = dim;
					break;
				}
			}
		}

		return result;
	}

	@Override
	public void configure() {
		if ((mDevice instanceof ADevSensor) && (((ADevSensor)mDevice).getGenericGraphDimensions()!= null) && (((ADevSensor)mDevice).getGenericGraphDimensions().size()> 1)) {
			final DashboardActivity dashboard = (DashboardActivity) activity;
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.menu_choosegraph);

			final List<GraphDimension> dims = ((ADevSensor)mDevice).getGenericGraphDimensions();
			String[] items = new String[dims.size()];

			int index = -1;
			int count  = 0;
			for (GraphDimension dim : dims) {
				items[count] = activity.getString(dim.getDisplay());
				if(dim.getDataType()== dimension.getDataType()) {
					index = count;
				}
				count ++;
			}
			builder.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DashWidgetDef wdef = dashboard.findWidgetDefById(id);
					// Save modifications into widget parameters and update
					if(wdef!=null) {
						// The data type id is stored rather than the index, matching how
						// setupWidget parses PARAM_GRAPH.
						wdef.params.put(PARAM_GRAPH, String.valueOf(dims.get(which).getDataType()));
						dimension = dims.get(which);
					} else {
						IHUtils.logError(TAG, "Could not save graph pref");
					}

					dashboard.saveAllPages();
					startLoadGraphData();
					dialog.dismiss();
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();

		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(mDevice!=null) {
			// Stops device updates from reaching a widget that is no longer on screen.
			mDevice.deleteObserver(this);
			IHUtils.logDebug(TAG, "Removing observer");
		}
	}

}
