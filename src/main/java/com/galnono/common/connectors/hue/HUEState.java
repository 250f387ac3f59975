/*
 * Holds a light's on and reachable flags, bri, hue, sat, ct, colormode and xy floats.
 */
package com.galnono.common.connectors.hue;

import java.util.ArrayList;

public class HUEState {
    public boolean on;
    public int bri;
    public int hue;
    public int sat;
    public ArrayList<Float> xy;
    public int ct;
    public String colormode;
    public boolean reachable;
}
