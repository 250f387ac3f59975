/*
 * Response adding a payload whose items are other devices.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxOthersResponse extends MyFoxResponse {
    public MyFoxOthersPayload payload;
}
