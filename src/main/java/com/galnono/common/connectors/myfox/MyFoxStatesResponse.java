/*
 * Response adding a payload whose items are state sensors.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxStatesResponse extends MyFoxResponse {
    public MyFoxStatesPayload payload;
}
