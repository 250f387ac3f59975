/*
 * Holds one action argument as a pair of name and value strings.
 */
package com.galnono.common.connectors.vera;

public class VeraActionArgument {
	public String name;
	public String value;
}
