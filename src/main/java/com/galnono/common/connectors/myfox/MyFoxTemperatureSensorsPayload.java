/*
 * Wraps the list of temperature sensors carried by its response.
 */
package com.galnono.common.connectors.myfox;

import java.util.ArrayList;

public class MyFoxTemperatureSensorsPayload {
    public ArrayList<MyFoxTemperatureSensor> items;
}
