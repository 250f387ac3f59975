/*
 * Labelled scenario with identifier, type label and nullable enabled flag.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxScene extends MyFoxItem {
    public String scenarioId;
    public String typeLabel;
    public Boolean enabled;
}
