/*
 * Adds graphs and unit settings to sensor widgets. A tap opens the main graph through
 * GraphUtils.showMainGraph, but only when the device is graphable and has at least one graph
 * dimension. With several dimensions, the root menu gets one entry that opens a dialog listing a
 * graph per dimension. With a single dimension, that graph entry is placed in the root menu
 * directly. The configuration menu always gains a units entry that opens UnitChangeDialog for the
 * device.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.galnono.common.AppResources.DrawableRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.devices.ADevSensor;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.graph.GraphUtils;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.DialogItemAdapter;
import com.galnono.common.menu.IconItem;
import com.galnono.common.menu.TextItem;

import java.util.ArrayList;
import java.util.List;

public abstract class AWidgetSensor extends IHWidget {
	Context ctx = null;
	
	public AWidgetSensor(Context context) {
		super(context);
		this.ctx = context;
	}
	
	public AWidgetSensor(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.ctx = context;
	}
	
	@Override
	public void onItemClick(IHDevActivity activity) {
		ADevSensor sensor = (ADevSensor) mDevice;
		// The null and size checks keep a graphable sensor without dimensions from opening an
		// empty graph.
		if (sensor.isGraphable() && sensor.getGraphDimensions() != null && sensor.getGraphDimensions().size() > 0) {
			GraphUtils.showMainGraph(activity, mDevice, 0);
        }
	}
	
	@Override
	public List<DialogItem> getRootMenuItems() {
		List<DialogItem> rootMenuItems = super.getRootMenuItems();
		
		ADevSensor sensor = (ADevSensor) mDevice;
		if (sensor.isGraphable() && sensor.getGraphDimensions() != null && sensor.getGraphDimensions().size() > 0) {
			if (sensor.getGraphDimensions().size() > 1) {
				rootMenuItems.add(new IconItem() {
					@Override
			    	public String getName(Context ctx) {
			        	return ctx.getString(StringRes.menu_graphs_right);
			        }
					@Override
					public int getIconResource() {
						return DrawableRes.ic_insert_chart_black_48dp;
					}
					@Override
					public boolean onClick(IHDevActivity activity, View parentLayout) {
						// The tapped layout is cast back to AWidgetSensor, so the items are built
						// from that widget's own device.
						final List<DialogItem> graphItems = ((AWidgetSensor) parentLayout).getGraphMenuItems();
			            DialogItemAdapter adapter = new DialogItemAdapter(parentLayout, activity, graphItems);

			            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
			            builder.setTitle(StringRes.menu_graphs)
			                    .setAdapter(adapter, adapter);
			            IHUtils.showDialog(builder);
			            return true;
					}
				});
			} else {
				// A lone dimension skips the submenu and avoids a one-row dialog.
				rootMenuItems.addAll(getGraphMenuItems());
			}
		}
		
		return rootMenuItems;
	}
	
	@Override
	public List<DialogItem> getConfigurationMenuItems() {
		List<DialogItem> items = super.getConfigurationMenuItems();
		items.add(new TextItem() {
			@Override
	    	public String getName(Context ctx) {
				return ctx.getString(StringRes.menu_confunits);
	        }
			@Override
			public boolean onClick(IHDevActivity activity, View parentLayout) {
				// parentLayout must implement IBaseWidget, since the dialog receives it as the
				// widget to refresh.
				UnitChangeDialog dlg = new UnitChangeDialog(activity, (ADevSensor) mDevice, (IBaseWidget) parentLayout);
				dlg.show();
				return true;
			}
		});

		return items;
	}
	
	private List<DialogItem> getGraphMenuItems() {
		List<DialogItem> graphItems = new ArrayList<>();
		
		ADevSensor sensor = (ADevSensor) this.mDevice;
		// Callers check that getGraphDimensions() is non-null before this runs; with one
		// dimension, single is true.
		boolean single = sensor.getGraphDimensions().size() > 1 ? false : true;
		for (final GraphDimension graphDimension : sensor.getGraphDimensions()) {
			graphItems.add(new IconItem() {
	        	@Override
	        	public String getName(Context ctx) {
	        		String name = ctx.getString(StringRes.menu_graph);
	    			// A single graph gets the generic label, while several graphs are named by
	    			// their dimension's display string, with " (Zigraph)" added when
	    			// getGraphType() is 2.
	    			if (! single) {
	    				name = ctx.getString(graphDimension.getDisplay());
	    				
	    				if (graphDimension.getGraphType() == 2)
	        				name += " (Zigraph)";
	    			}
	    			
	    			return name;
		        }
	        	@Override
	        	public boolean onClick(IHDevActivity activity, View parentLayout) {
	        		GraphUtils.showGraph(activity, mDevice, graphDimension, 0);
	        		return true;
	        	}
	        	@Override
				public int getIconResource() {
					return DrawableRes.ic_equalizer_black_48dp;
				}
	        });
		}
		
		return graphItems;
	}
}
