/*
 * Wraps the list of gates carried by a gates response.
 */
package com.galnono.common.connectors.myfox;

import java.util.ArrayList;

public class MyFoxGatesPayload {
    public ArrayList<MyFoxGate> items;
}
