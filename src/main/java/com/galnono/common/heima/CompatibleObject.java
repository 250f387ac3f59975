/*
 * Plain fields for an id, an activation flag and a short name.
 */
package com.galnono.common.heima;

public class CompatibleObject {
    public String _id;
    public boolean activated;
    public String shortname;
}
