/*
 * Raw plant fields: id, name, location and note. Water, mist, fertilizer, temperature and light
 * each have a pending flag plus an instruction. Calibration has only a flag.
 */
package com.galnono.common.connectors.koubachi;

public class KoubachiPlantParams {
	public int id;
	public String name;
	public String location;
	public String note;
	public boolean vdm_water_pending;
	public boolean vdm_mist_pending;
	public boolean vdm_fertilizer_pending;
	public boolean vdm_temperature_pending;
	public boolean vdm_light_pending;
	public boolean vdm_calibration_start_pending;
	public String vdm_water_instruction;
	public String vdm_mist_instruction;
	public String vdm_fertilizer_instruction;
	public String vdm_temperature_instruction;
	public String vdm_light_instruction;
}
