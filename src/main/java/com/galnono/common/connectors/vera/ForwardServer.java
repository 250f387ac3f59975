/*
 * Holds a host name and whether it is the primary server; the empty constructor leaves both at
 * their defaults.
 */
package com.galnono.common.connectors.vera;

public class ForwardServer {
	
    public String hostName;
    public boolean primary;
    
	public ForwardServer() {
	}    
    
}
