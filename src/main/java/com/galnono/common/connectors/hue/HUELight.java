/*
 * Describes one light by its name, current HUEState, type and model id.
 */
package com.galnono.common.connectors.hue;

public class HUELight {
    public String name;
    public HUEState state;
    public String type;
    public String modelid;
}
