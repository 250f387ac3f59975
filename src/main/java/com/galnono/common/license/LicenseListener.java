package com.galnono.common.license;

/**
 * Answer of a licence-code check: success = the server answered, validated = the code is valid,
 * errorcode = the server's error number (0 = none).
 */
public interface LicenseListener {
    void onResult(boolean success, boolean validated, Integer errorcode);
}
