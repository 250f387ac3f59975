/*
 * Holds integer, string and boolean values keyed by name in three separate maps; each map starts
 * empty and keeps its keys in insertion order.
 */
package com.galnono.common.common.serializable;

import java.util.LinkedHashMap;

public class PreferencesObjects {
    public LinkedHashMap<String,Integer> intArray;
    public LinkedHashMap<String,String> strArray;
    public LinkedHashMap<String,Boolean> boolArray;

    public PreferencesObjects(){
        intArray = new LinkedHashMap<>();
        strArray = new LinkedHashMap<>();
        boolArray = new LinkedHashMap<>();
    }
}
