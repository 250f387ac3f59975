/*
 * Wraps the list of scenes carried by a scenarios response.
 */
package com.galnono.common.connectors.myfox;

import java.util.ArrayList;

public class MyFoxScenariosPayload {
    public ArrayList<MyFoxScene> items;
}
