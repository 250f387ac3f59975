/*
 * Base response holding status text and integer timestamp for typed responses.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxResponse {
    public String status;
    public Integer timestamp;
}
