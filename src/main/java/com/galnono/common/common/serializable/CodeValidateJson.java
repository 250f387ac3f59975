/*
 * Code-validation reply: success flag, error text and a numeric error code.
 */
package com.galnono.common.common.serializable;

public class CodeValidateJson {
    public boolean success;
    public String error;
    public Integer errcode;
}
