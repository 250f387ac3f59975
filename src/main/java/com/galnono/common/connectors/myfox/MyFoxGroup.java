/*
 * Device subtype adding a group identifier and a type string.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxGroup extends MyFoxDevice {
    public String groupId;
    public String type;
}
