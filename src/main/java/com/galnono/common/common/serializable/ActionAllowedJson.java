/*
 * Reply shape with a success flag, error text and an allowed flag.
 */
package com.galnono.common.common.serializable;

public class ActionAllowedJson {
    public boolean success;
    public String error;
    public boolean allowed;
}
