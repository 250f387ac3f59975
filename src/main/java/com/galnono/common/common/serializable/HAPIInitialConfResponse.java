/*
 * Reply that wraps an HAPIInitialConf payload with a success flag, an error code and a message.
 */
package com.galnono.common.common.serializable;

public class HAPIInitialConfResponse {
    public Boolean success;
    public Integer errcode;
    public String error;
    public HAPIInitialConf payload;
}
