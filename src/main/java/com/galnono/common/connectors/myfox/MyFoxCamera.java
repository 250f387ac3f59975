/*
 * Device subtype adding nullable width and height values for cameras.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxCamera extends MyFoxDevice {
    public Integer resolutionWidth;
    public Integer resolutionHeight;
}
