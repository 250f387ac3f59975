/*
 * Response adding a payload whose items are sockets.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxSocketsResponse extends MyFoxResponse {
    public MyFoxSocketsPayload payload;
}
