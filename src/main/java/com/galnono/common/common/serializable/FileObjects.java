/*
 * Maps names to raw byte contents; LinkedHashMap keeps them in insertion order.
 */
package com.galnono.common.common.serializable;

import java.util.LinkedHashMap;

public class FileObjects {
    public LinkedHashMap<String,byte[]> filesArray;

    public FileObjects(){
        filesArray = new LinkedHashMap<>();
    }
}
