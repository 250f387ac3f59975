/*
 * Security status given both as a label and a nullable integer.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxSecurityPayload {
    public String statusLabel;
    public Integer status;
}
