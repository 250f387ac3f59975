/*
 * Wraps the list of heaters carried by a heaters response.
 */
package com.galnono.common.connectors.myfox;

import java.util.ArrayList;

public class MyFoxHeatersPayload {
    public ArrayList<MyFoxHeater> items;
}
