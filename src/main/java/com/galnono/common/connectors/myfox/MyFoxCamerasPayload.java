/*
 * Wraps the list of cameras carried by a cameras response.
 */
package com.galnono.common.connectors.myfox;

import java.util.ArrayList;

public class MyFoxCamerasPayload {
    public ArrayList<MyFoxCamera> items;
}
