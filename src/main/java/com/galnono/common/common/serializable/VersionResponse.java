/*
 * Version details: a version string and an integer version code.
 */
package com.galnono.common.common.serializable;

public class VersionResponse {
    public String version;
    public Integer versionCode;
}
