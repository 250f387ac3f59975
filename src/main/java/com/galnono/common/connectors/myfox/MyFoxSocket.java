/*
 * Device subtype for sockets, with no fields of its own.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxSocket extends MyFoxDevice {
}
