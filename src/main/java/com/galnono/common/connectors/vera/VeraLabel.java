/*
 * Holds a language tag and its text.
 */
package com.galnono.common.connectors.vera;

public class VeraLabel {
	public String lang_tag;
	public String text;
}
