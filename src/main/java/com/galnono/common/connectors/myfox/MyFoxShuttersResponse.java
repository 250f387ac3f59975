/*
 * Response adding a payload whose items are shutters.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxShuttersResponse extends MyFoxResponse {
    public MyFoxShuttersPayload payload;
}
