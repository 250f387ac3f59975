/*
 * Holds a fixed set of named DefaultIcon slots, each a pair of ints, which a concrete subclass
 * fills in its constructor, since this class assigns none. getDefaultIcon resolves a slot from its
 * field name by reflection. A caller can therefore pass a name kept as text, such as "DEV_TEMP",
 * and get back the pair the subclass assigned.
 */
package com.galnono.common.conf.icons;

import java.lang.reflect.Field;

import com.galnono.common.IHUtils;

abstract public class DefaultIconsTable {	
	
	/**
	 * Inner rather than static, so each instance is bound to a table, and subclass constructors
	 * can create one with plain new.
	 */
	public class DefaultIcon {
		public int list, dash;
		
		public DefaultIcon(int list, int dash) {
			this.list = list;
			this.dash = dash;
		}
		
	}

	// DEVICES
	public DefaultIcon DEV_SWITCH, DEV_SWITCHES, DEV_DIMMER, DEV_LOCK, DEV_SHUTTER, DEV_SHUTTERS, DEV_HEATER, DEV_THERMOSTAT, DEV_MULTISWITCH, DEV_PLAYER;
	public DefaultIcon DEV_PLAYLIST, DEV_EVENTS, DEV_SCENE, DEV_FLOOD, DEV_HYGRO, DEV_TEMP, DEV_TEMPHYGRO, DEV_CAMERA, DEV_CO2, DEV_SMOKE, DEV_GENERIC;
	public DefaultIcon DEV_UV, DEV_LUM, DEV_RAIN, DEV_PRESSURE, DEV_MOTION, DEV_DOOR, DEV_WIND, DEV_VARIABLE, DEV_PLANT, DEV_TANK;
	public DefaultIcon DEV_ELEC, DEV_GAS, DEV_GASALERT, DEV_KAROTZ, DEV_NOISE, DEV_CALORIES, DEV_FOOTSTEPS, DEV_DISTANCE, DEV_SCALE, DEV_FLOORS, DEV_VIRTUAL, DEV_GENALERT;
	public DefaultIcon DEV_FUEL, DEV_CURTAIN, DEV_CAR, DEV_FERTILIZER, DEV_SIREN;

	// COUNTERS
	public DefaultIcon CNT_HYGRO_NOW, CNT_GAS_NOW, CNT_ELEC_NOW, CNT_FUEL_NOW, CNT_GENERIC_NOW;
	public DefaultIcon CNT_HYGRO_TOTAL, CNT_GAS_TOTAL, CNT_ELEC_TOTAL, CNT_FUEL_TOTAL, CNT_GENERIC_TOTAL;
	public DefaultIcon CNT_HYGRO_TODAY, CNT_GAS_TODAY, CNT_ELEC_TODAY, CNT_FUEL_TODAY, CNT_GENERIC_TODAY;
	
	// GENERAL
	public DefaultIcon GEN_GOTO, GEN_LAUNCHAPP, GEN_EXECURL, GEN_SPEECH, GEN_WEB;
	
	/**
	 * Find a default icon from its reference name
	 */
	public DefaultIcon getDefaultIcon(String iconRef) {
		IHUtils.logDebug("IH_DefaultIconsTable", "Getting default icon for " + iconRef);
		DefaultIcon defIcon = null;
		if (iconRef != null) {
			try {
				// The name is looked up among fields declared on the superclass of the runtime
				// class. For a direct subclass such as DefaultIconsTableOld, that superclass is
				// this class. The match is exact and case-sensitive.
				Field myField = this.getClass().getSuperclass().getDeclaredField(iconRef);
				defIcon = (DefaultIcon)myField.get(this);
			} catch (Exception e) {
				// An unknown name, or any failure to read the field, is logged and leaves the
				// result null instead of throwing.
				IHUtils.logWarning("IH_DefaultIconsTable", "No such defaulticon " + iconRef);
			}
		}
		return defIcon;
	}
	
}
