/*
 * Response adding a payload that carries sites and tokens.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxSitesResponse extends MyFoxResponse {
    public MyFoxSitesPayload payload;
}
