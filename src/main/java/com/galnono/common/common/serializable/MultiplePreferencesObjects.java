/*
 * Groups named PreferencesObjects and named FileObjects; both maps start empty and keep insertion
 * order.
 */
package com.galnono.common.common.serializable;

import java.util.LinkedHashMap;

public class MultiplePreferencesObjects {
    public LinkedHashMap<String,PreferencesObjects> prefsArray;
    public LinkedHashMap<String,FileObjects> dirsArray;

    public MultiplePreferencesObjects(){
        prefsArray = new LinkedHashMap<>();
        dirsArray = new LinkedHashMap<>();
    }
}
