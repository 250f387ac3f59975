/*
 * Device subtype carrying a text state label.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxState extends MyFoxDevice {
    public String stateLabel;
}
