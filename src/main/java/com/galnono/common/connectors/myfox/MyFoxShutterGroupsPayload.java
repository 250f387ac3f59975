/*
 * Wraps the list of shutter groups carried by its response.
 */
package com.galnono.common.connectors.myfox;

import java.util.ArrayList;

public class MyFoxShutterGroupsPayload {
    public ArrayList<MyFoxShutterGroup> items;
}
