/*
 * Wraps the list of electric groups carried by its response.
 */
package com.galnono.common.connectors.myfox;

import java.util.ArrayList;

public class MyFoxElectricGroupsPayload {
    public ArrayList<MyFoxElectricGroup> items;
}
