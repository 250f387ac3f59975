/*
 * Response adding a payload whose items are electric groups.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxElectricGroupsResponse extends MyFoxResponse {
    public MyFoxElectricGroupsPayload payload;
}
