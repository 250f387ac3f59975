/*
 * Wraps the list of state sensors carried by its response.
 */
package com.galnono.common.connectors.myfox;

import java.util.ArrayList;

public class MyFoxStatesPayload {
    public ArrayList<MyFoxState> items;
}
