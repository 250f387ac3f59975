package com.galnono.common.connectors.iss;

/**
 * Contains history points.
 */
public class Histo {
    /**
     * History samples, each a long timestamp with a double value.
     */
    public Point[] values;
}
