/*
 * Plain record whose "object" JSON key binds to a CompatibleObject. It also has ids, ownership and
 * deletion fields, and two free-form maps that getAllBundle merges into one.
 */
package com.galnono.common.heima;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

public class UserObject {
    @JsonProperty("object")
    public CompatibleObject myobj;
    public String _id;
    public String house;
    public HashMap<String, Object> databundle;
    public HashMap<String, Object> moredatabundle;
    public String deleted_at;
    public String owned_by;

    /**
     * Copies databundle, then moredatabundle, into a new map, so a key present in both takes
     * moredatabundle's value. A null map is skipped, and two nulls give an empty map.
     */
    public HashMap<String, Object> getAllBundle() {
        HashMap<String, Object> tmp = new HashMap<>();
        if (databundle != null) {
            for (String key : databundle.keySet()) {
                tmp.put(key, databundle.get(key));
            }
        }
        if (moredatabundle != null) {
            for (String key : moredatabundle.keySet()) {
                tmp.put(key, moredatabundle.get(key));
            }
        }
        return tmp;
    }
}
