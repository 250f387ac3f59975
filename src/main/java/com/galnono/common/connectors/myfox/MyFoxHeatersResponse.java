/*
 * Response adding a payload whose items are heaters.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxHeatersResponse extends MyFoxResponse {
    public MyFoxHeatersPayload payload;
}
