/*
 * Wraps the list of sockets carried by a sockets response.
 */
package com.galnono.common.connectors.myfox;

import java.util.ArrayList;

public class MyFoxSocketsPayload {
    public ArrayList<MyFoxSocket> items;
}
