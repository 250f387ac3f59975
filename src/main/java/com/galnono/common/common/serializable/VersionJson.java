/*
 * Reply with a success flag and a VersionResponse payload.
 */
package com.galnono.common.common.serializable;

public class VersionJson {
    public Boolean success;
    public VersionResponse payload;
}
