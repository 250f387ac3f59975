/*
 * Response adding a payload whose items are gates.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxGatesResponse extends MyFoxResponse {
    public MyFoxGatesPayload payload;
}
