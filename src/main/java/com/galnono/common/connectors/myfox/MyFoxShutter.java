/*
 * Device subtype for shutters, with no fields of its own.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxShutter extends  MyFoxDevice {
    
}
