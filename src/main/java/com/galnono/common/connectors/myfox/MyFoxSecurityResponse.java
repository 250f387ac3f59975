/*
 * Response adding a payload that carries the security status.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxSecurityResponse extends MyFoxResponse {
    public MyFoxSecurityPayload payload;
}
