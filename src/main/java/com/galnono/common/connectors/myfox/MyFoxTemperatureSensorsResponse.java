/*
 * Response adding a payload whose items are temperature sensors.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxTemperatureSensorsResponse extends MyFoxResponse {
    public MyFoxTemperatureSensorsPayload payload;
}
