/*
 * Wraps the list of other devices carried by its response.
 */
package com.galnono.common.connectors.myfox;

import java.util.ArrayList;

public class MyFoxOthersPayload {
    public ArrayList<MyFoxOther> items;
}
