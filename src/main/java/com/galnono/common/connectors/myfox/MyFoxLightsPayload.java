/*
 * Wraps the list of lights carried by a lights response.
 */
package com.galnono.common.connectors.myfox;

import java.util.ArrayList;

public class MyFoxLightsPayload {
    public ArrayList<MyFoxLight> items;
}
