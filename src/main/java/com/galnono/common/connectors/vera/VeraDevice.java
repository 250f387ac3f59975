/*
 * Holds one device's fields plus its list of state entries, with lookups by variable name and a
 * field-by-field copy. The two-argument lookup calls the one-argument one and substitutes a
 * default for null, while the three-argument lookup also matches the service. Every lookup scans
 * the states in list order and returns the first entry that matches.
 */
package com.galnono.common.connectors.vera;

import java.util.List;

public class VeraDevice {
	
	public String device_type;
	public int category_num;
	public String name;
	public List<VeraDeviceState> states;
	public int id;
	public int disabled;
	public String invisible;
	public String room;
	public String altid;
	public String ip;
	public String manufacturer;
	public String impl_file;
	public String password;
	public String username;
	public String id_parent;
	public int extra_id;
	
	/**
	 * A state that is present but whose value is null also yields the default.
	 */
	public String getDeviceState(String variable, String defaultValue) {
		String res = getDeviceState(variable);
		return (res != null ? res : defaultValue);
	}
	
	/**
	 * Checks the variable and then the service, and returns the first entry matching both, so the
	 * same variable under another service is skipped.
	 */
	public String getDeviceState(String variable, String defaultValue, String service) {
		if (this.states != null) {
			for (VeraDeviceState deviceState : this.states) {
				// equals is called on the stored variable and service, so every state entry needs
				// both set.
				if (deviceState.variable.equals(variable)) {
					if (deviceState.service.equals(service)) {
						return deviceState.value;
					}
				}
			}
		}
		return defaultValue;
	}
	
	/**
	 * Ignores the service, so when one variable appears under two services the earlier entry wins.
	 */
	public String getDeviceState(String variable) {
		if (this.states != null) {
			for (VeraDeviceState deviceState : this.states) {
				if (deviceState.variable.equals(variable)) {
					return deviceState.value;
				}
			}
		}
		// null means either there are no states or no entry matched.
		return null;
	}
	
	@Override
	public VeraDevice clone() {
		// Builds the copy field by field rather than calling super.clone.
		VeraDevice res = new VeraDevice();
		res.category_num = this.category_num;
		res.device_type = this.device_type;
		res.id = this.id;
		res.invisible = this.invisible;
		res.name = this.name;
		// The states list is shared rather than copied, so changing it through either device
		// affects both.
		res.states = this.states;
		res.altid = this.altid;
		res.disabled = this.disabled;
		res.id_parent = this.id_parent;
		res.ip = this.ip;
		res.manufacturer = this.manufacturer;
		res.room = this.room;
		res.impl_file = this.impl_file;
		res.username = this.username;
		res.password = this.password;
		res.extra_id = this.extra_id;
		return res;
	}
}
