/*
 * Describes a device setup: name, type, two icon fields, toolbox, label and a list of tabs.
 */
package com.galnono.common.connectors.vera;

import java.util.List;

public class VeraSetupDevice {
	public String name;
	public String DeviceType;
	public String flashicon;
	public String Icon;
	public String Toolbox;
	public VeraLabel Label;
	public List<VeraSetupDeviceTab> Tabs;
}
