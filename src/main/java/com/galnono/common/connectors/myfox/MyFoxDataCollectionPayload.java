/*
 * Holds the list of data records carried by its response.
 */
package com.galnono.common.connectors.myfox;

import java.util.ArrayList;

public class MyFoxDataCollectionPayload {
    public ArrayList<MyFoxDataRecord> items;
}
