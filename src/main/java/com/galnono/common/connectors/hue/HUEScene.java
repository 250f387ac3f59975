/*
 * getName drops a trailing " on <digits>", so "Relax on 3" becomes "Relax".
 */
package com.galnono.common.connectors.hue;

public class HUEScene {
    public String name;
    public Boolean active;

    public String getName() { return name.replaceAll(" on [0-9]+$", ""); }
}
