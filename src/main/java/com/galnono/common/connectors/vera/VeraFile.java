/*
 * Describes one file: source and destination names and paths, role, and integer compress and
 * encrypt values.
 */
package com.galnono.common.connectors.vera;

public class VeraFile {
	public String SourceName;
	public String DestName;
	public String SourcePath;
	public String DestPath;
	public String Role;
	public int Compress;
	public int Encrypt;
}
