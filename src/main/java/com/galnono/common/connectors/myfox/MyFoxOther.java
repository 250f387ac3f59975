/*
 * Device subtype carrying a nullable integer state value.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxOther extends MyFoxDevice {
    public Integer state;
}
