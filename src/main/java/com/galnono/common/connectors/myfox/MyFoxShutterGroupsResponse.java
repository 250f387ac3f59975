/*
 * Response adding a payload whose items are shutter groups.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxShutterGroupsResponse extends MyFoxResponse {
    public MyFoxShutterGroupsPayload payload;
}
