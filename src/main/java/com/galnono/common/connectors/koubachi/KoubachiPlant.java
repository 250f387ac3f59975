/*
 * Wraps KoubachiPlantParams and exposes its identity, its care instructions and its pending flags.
 * Each accessor guards against a missing plant part: ids fall back to -1, text to null and flags
 * to false. Five care kinds each pair a pending flag with an instruction. Calibration has only a
 * flag. isSomethingPending combines all six flags, so one check tells whether the plant needs
 * attention.
 */
package com.galnono.common.connectors.koubachi;

public class KoubachiPlant {
	public KoubachiPlantParams plant;

	public int getId() {
		return plant != null ? plant.id : -1;
	}

	public String getName() {
		return plant != null ? plant.name : null;
	}

	public String getLocation() {
		return plant != null ? plant.location : null;
	}

	public String getNote() {
		return plant != null ? plant.note : null;
	}

	public boolean isWaterPending() {
		return plant != null ? plant.vdm_water_pending : false;
	}

	public String getWaterInstruction() {
		return plant != null ? plant.vdm_water_instruction : null;
	}

	public boolean isMistPending() {
		return plant != null ? plant.vdm_mist_pending : false;
	}

	public String getMistInstruction() {
		return plant != null ? plant.vdm_mist_instruction : null;
	}

	public boolean isFertilizerPending() {
		return plant != null ? plant.vdm_fertilizer_pending : false;
	}

	public String getFertilizerInstruction() {
		return plant != null ? plant.vdm_fertilizer_instruction : null;
	}

	public boolean isTemperaturePending() {
		return plant != null ? plant.vdm_temperature_pending : false;
	}

	public String getTemperatureInstruction() {
		return plant != null ? plant.vdm_temperature_instruction : null;
	}

	public boolean isLightPending() {
		return plant != null ? plant.vdm_light_pending: false;
	}

	public String getLightInstruction() {
		return plant != null ? plant.vdm_light_instruction : null;
	}

	/**
	 * Reads the calibration start flag; no instruction text exists for calibration.
	 */
	public boolean isCalibrationPending() {
		return plant != null ? plant.vdm_calibration_start_pending : false;
	}

	/**
	 * True if any of the six flags is set. With no plant part every flag reads false, so the
	 * result is false.
	 */
	public boolean isSomethingPending() {
		return (isWaterPending() || isMistPending() || isFertilizerPending() || isTemperaturePending() 
				|| isLightPending() || isCalibrationPending());
	}
}
