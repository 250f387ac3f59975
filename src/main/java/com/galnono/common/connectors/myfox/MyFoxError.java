/*
 * Holds an error value and its text description.
 */
package com.galnono.common.connectors.myfox;

public class MyFoxError {
    public String error;
    public String error_description;
}
