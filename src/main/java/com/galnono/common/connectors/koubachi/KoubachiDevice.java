/*
 * Wraps KoubachiDeviceParams and exposes its readings and timestamps. Every accessor returns null
 * or -1 when the device part is absent. The three transmission and association times are stored as
 * strings and are converted to Date by one shared parser. Plant association is resolved through
 * the device's plants list.
 */
package com.galnono.common.connectors.koubachi;

import com.galnono.common.IHUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Contains a Koubachi device descriptor.
 */
public class KoubachiDevice {
	public KoubachiDeviceParams device;
	
	public String getMacAddress() {
		return device != null ? device.mac_address : null;
	}

	public String getMoisture() {
		return device != null ? device.recent_soilmoisture_reading_value : null;
	}

	public String getTemperature() {
		return device != null ? device.recent_temperature_reading_value : null;
	}

	public String getLight() {
		return device != null ? device.recent_light_reading_value : null;
	}

	public int getAssociatedPlantId() {
		// Only a device tied to exactly one plant reports that plant's id; zero plants, several
		// plants or a missing list all give -1.
		if (device != null && device.plants != null && device.plants.size() == 1) {
			return device.plants.get(0).id;
		}
		return -1;
	}

	public Date getLastTramsmission() {
		return device != null && device.last_transmission != null 
				? parseKoubachiDate(device.last_transmission) : null;
	}

	public Date getNextTramsmission() {
		return device != null && device.next_transmission != null 
				? parseKoubachiDate(device.next_transmission) : null;
	}

	public Date getAssociatedSince() {
		return device != null && device.associated_since != null 
				? parseKoubachiDate(device.associated_since) : null;
	}

	/**
	 * Parses timestamps whose offset has a colon; any failure is printed, logged and returns null.
	 */
	private Date parseKoubachiDate(String koubachiDate) {
		Date d = null;
		try {
			// Remove the colon from the timezone offset so that 'Z' can parse it
			String fixedDate 
				= koubachiDate.substring(0, koubachiDate.length() - 3) 
				+ koubachiDate.substring(koubachiDate.length() - 2);
			d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(fixedDate);
		} catch (Exception e) {
			e.printStackTrace();
			IHUtils.logError("ConnKoubachi", "Unable to parse date: " + koubachiDate);
		}
		return d;
	}
}
