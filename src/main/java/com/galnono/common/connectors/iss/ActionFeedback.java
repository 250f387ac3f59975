/*
 * Carries an action's outcome: a success flag and an error message.
 */
package com.galnono.common.connectors.iss;

public class ActionFeedback {
    public boolean success;
    public String errormsg;
}
