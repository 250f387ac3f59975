/*
 * Describes one tab: function, tab type, position, label, script name and parameters.
 */
package com.galnono.common.connectors.vera;

import java.util.List;

public class VeraSetupDeviceTab {
	public String Function;
	public String TabType;
	public int Position;
	public VeraLabel Label;
	public String ScriptName;
	public List<String> Parameters;
}
