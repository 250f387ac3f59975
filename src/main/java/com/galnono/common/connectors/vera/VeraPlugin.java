/*
 * Describes one plugin: id, timestamp, version fields, icon, platforms, instructions, status,
 * title, and lists of its devices and files. Approved, AllowMultiple and Hidden are kept as
 * strings, not booleans.
 */
package com.galnono.common.connectors.vera;

import java.util.List;

public class VeraPlugin {
	public int id;
	public int timestamp;
	public int MinimumVersion;
	public String VersionMajor;
	public String TargetVersion;
	public String VersionMinor;
	public String Approved;
	public String Icon;
	public String SupportedPlatforms;
	public String Instructions;
	public String AllowMultiple;
	public String Hidden;
	public String DevStatus;
	public String Version;
	public String Title;
	public List<VeraPluginDevice> Devices;
	public List<VeraFile> Files;
}
