/*
 * Device subtype carrying a nullable integer light value.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxLight extends MyFoxDevice {
    public Integer light;
}
