/*
 * Holds one trigger argument as an integer id and a string value.
 */
package com.galnono.common.connectors.vera;

public class VeraSceneTriggerArgument {
	public int id;
	public String value;
}
