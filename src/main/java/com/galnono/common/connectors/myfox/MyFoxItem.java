/*
 * Base type holding a text label, shared by devices and scenes.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxItem {
    public String label;
}
