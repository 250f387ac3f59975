/*
 * Wraps the list of shutters carried by a shutters response.
 */
package com.galnono.common.connectors.myfox;

import java.util.ArrayList;

public class MyFoxShuttersPayload {
    public ArrayList<MyFoxShutter> items;
}
