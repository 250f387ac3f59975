/*
 * Response adding a payload whose items are light sensors.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxLightsResponse extends MyFoxResponse {
    public MyFoxLightsPayload payload;
}
