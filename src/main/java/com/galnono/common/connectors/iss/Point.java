package com.galnono.common.connectors.iss;

/**
 * Contains history point.
 */
public class Point {
    /**
     * Sample time as a long and the measured value as a double.
     */
    public long date;
    public double value;
}
