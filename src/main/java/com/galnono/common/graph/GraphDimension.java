/*
 * Describes one graphable dimension of a sensor device: the device, a graph type that
 * GraphUtils.showGraph uses to pick the screen to open, a data type code and a main flag. The data
 * type code drives both how values are displayed, through a Unit built from it, and which drawable
 * icon represents the dimension.
 */
package com.galnono.common.graph;

import com.galnono.common.AppResources.DrawableRes;
import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.Unit;

public class GraphDimension {
    /**
     * Graph type values that GraphUtils.showGraph switches on; the default graphType of 0 is not
     * positive, so showGraph skips such a dimension.
     */
    public static final int GENERIC_GRAPH = 1;
    public static final int ZIBASE_GRAPH = 2;
    private ADevSensor device = null;
    private int graphType = 0;
    private int dataType = 0;
    /**
     * Stays false unless the four-argument constructor or setMain sets it.
     */
    private boolean main = false;

    public GraphDimension(ADevSensor device, int graphType, int dataType) {
        super();
        this.device = device;
        this.graphType = graphType;
        this.dataType = dataType;
    }

    public GraphDimension(ADevSensor device, int graphType, int dataType,
            boolean main) {
        this(device, graphType, dataType);
        this.main = main;
    }

    public int getDisplay() {
      // Builds a new Unit from the current dataType on each call, so a later setDataType changes
      // the result.
      Unit dim = new Unit(dataType);
      return dim.getDisplay();
    }
    
    public int getGraphType() {
        return graphType;
    }

    public void setGraphType(int graphType) {
        this.graphType = graphType;
    }

    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

    public ADevSensor getDevice() {
        return device;
    }

    public void setDevice(ADevSensor device) {
        this.device = device;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    /**
     * Returns the icon depending on the DataType
     */
    public int getIcon() {
        // The first matching branch wins. For example, dataType 14 gives sensor_hum and 7 gives
        // wid_rain, while any code not listed, such as 0 or 12, falls through to sensor_generic.
        int resourceId = 0;
        if (dataType == 1 || dataType == 20) {
            resourceId = DrawableRes.sensor_temp;
        } else if (dataType == 4 || dataType == 14) {
            resourceId = DrawableRes.sensor_hum;
        } else if (dataType == 2) {
            resourceId = DrawableRes.wid_co2;
        } else if (dataType == 5) {
            resourceId = DrawableRes.wid_decibel;
        } else if (dataType == 6) {
            resourceId = DrawableRes.wid_pressure;
        } else if (dataType == 3) {
            resourceId = DrawableRes.sensor_current;
        } else if (dataType == 7 || dataType == 8) {
            resourceId = DrawableRes.wid_rain;
        } else if (dataType == 9) {
            resourceId = DrawableRes.wid_wind;
        } else if (dataType == 10) {
            resourceId = DrawableRes.sensor_temphum;
        } else if (dataType == 11) {
            resourceId = DrawableRes.ic_insert_chart_black_48dp;
        } else if ( dataType == 13) {
            resourceId = DrawableRes.sensor_lum;
        } else if ( dataType == 15) {
            resourceId = DrawableRes.sensor_uv;
        } else {
            resourceId = DrawableRes.sensor_generic;
        }
        return resourceId;
    }

}
