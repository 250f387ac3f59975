/*
 * Holds the text fields of a teleinfo frame and maps incoming keys onto them by reflection. A key
 * K is applied by calling getK to compare and setK(String) to store, so a new label needs only a
 * matching public getter and setter pair. Bulk updates through setTeleinfoValues notify observers
 * once at the end, while single keys through setMultiSensorStringValue only mark the device
 * changed. The PAPP setter also feeds the inherited power values. Unit code 19 is answered from
 * the current readings, summed over three phases when needed.
 */
package com.galnono.common.devices;

import com.galnono.common.connectors.IHConnector;
import com.galnono.common.IHUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;

public class DevTeleInfo extends DevElectricity {
	/**
	 * Meter bounds are plain values set by callers; of the three meter fields, only meter notifies
	 * observers when it changes.
	 */
	private int meterMin = 0;
	private int meterMax = 0;
	private int meter = 0;
	
	private String OPTARIF;
	private String ISOUSC;
	private String BASE;
	private String HCHC;
	private String HCHP;
	private String EJPHN;
	private String EJPHPM;
	private String BBRHCJB;
	private String BBRHPJB;
	private String BBRHCJW;
	private String BBRHPJW;
	private String BBRHCJR;
	private String BBRHPJR;
	private String PEJP;
	private String PTEC;
	private String ADCO;
	private String DEMAIN;
	private String IINST;
	private String IINST1;
	private String IINST2;
	private String IINST3;
	private String ADPS;
	private String IMAX;
	private String IMAX1;
	private String IMAX2;
	private String IMAX3;
	private String PPAP;
	private String HHPHC;
	private String MOTDETAT;
	private String PPOT;
	
	public static final String TAG = "IH_DevTeleInfo";
	
	/**
	 * The last map passed to setTeleinfoValues, kept by reference and returned unchanged by
	 * getValues.
	 */
	LinkedHashMap<String,String> values;
	
	public DevTeleInfo(IHConnector host, String id) {
		super(host, id);
		addUnit(19);
	}
	
	@Override
	public void setMultiSensorStringValue(String key, String value) {
		if(key != null) {
	        // This key bypasses reflection and the change check, so it never marks the device
	        // changed.
	        if (key.equals("valuecurrentfare")) {
	        	setPTEC(value);
	        	return;
	        }
	
	        try {
	        	// getMethod finds only public methods of the runtime class and its parents. An
	        	// unknown key throws NoSuchMethodException, which is logged below.
	        	Method getter = this.getClass().getMethod("get" + key);
	            Method setter = this.getClass().getMethod("set" + key, String.class);
	            
	            if(getter != null && setter != null) {
	            	String curValue = (String)getter.invoke(this);
	            
			        // Null values and unchanged text are skipped, so only real changes call
			        // setChanged; observers are not notified in this method.
			        if(value != null && !value.equals(curValue)) {
			        	setter.invoke(this, value);
			        	setChanged();
			        } 
	            }
	        } catch (Exception ex) {
	        	IHUtils.logErrorWithThrowable(TAG, "Error setting value " + key, ex);
	        }
		}
	}
	
	public void setTeleinfoValues(LinkedHashMap<String,String> values) {
		this.values = values;
		
		// Each key is handled on its own, so a failure is logged and the loop moves on. A setter
		// that throws, such as setPAPP given non-numeric text, reaches these catches wrapped in
		// InvocationTargetException.
		for(String key : values.keySet()) {
			try {
		        String value = values.get(key);
	
		        Method getter = this.getClass().getMethod("get" + key);
	            Method setter = this.getClass().getMethod("set" + key, String.class);
	            
	            if(getter != null && setter != null) {
	            	String curValue = (String)getter.invoke(this);
	            
			        if(value != null && !value.equals(curValue)) {
			        	setter.invoke(this, value);
			        	setChanged();
			        } 
	            }
			} catch (NoSuchMethodException ex) {
				IHUtils.logErrorWithThrowable("DevTeleInfo", "Issue with reflection", ex);
			} catch (IllegalArgumentException ex) {
				IHUtils.logErrorWithThrowable("DevTeleInfo", "Issue with reflection", ex);
			} catch (IllegalAccessException ex) {
				IHUtils.logErrorWithThrowable("DevTeleInfo", "Issue with reflection", ex);
			} catch (InvocationTargetException ex) {
				IHUtils.logErrorWithThrowable("DevTeleInfo", "Issue with reflection", ex);
			}
		}
    	
    	// A single notification covers every key changed in this batch.
    	if (hasChanged())
    		notifyObservers();
	}
	
	public String getADCO() {
		return ADCO;
	}
	
	public void setADCO(String s) {
		ADCO = s;
	}
	
	public String getOPTARIF() {
		return OPTARIF;
	}
	
	public void setOPTARIF(String s) {
		OPTARIF = s;
	}

	public String getISOUSC() {
		return ISOUSC;
	}
	
	public void setISOUSC(String s) {
		ISOUSC = s;
	}
	
	public String getBASE() {
		return BASE;
	}
	
	public void setBASE(String s) {
		BASE = s;
	}
		
	public String getHCHC() {
		return HCHC;
	}
	
	public void setHCHC(String s) {
		HCHC = s;
	}

	public String getHCHP() {
		return HCHP;
	}
	
	public void setHCHP(String s) {
		HCHP = s;
	}

	public String getEJPHN() {
		return EJPHN;
	}
	
	public void setEJPHN(String s) {
		EJPHN = s;
	}

	public String getEJPHPM() {
		return EJPHPM;
	}
	
	public void setEJPHPM(String s) {
		EJPHPM = s;
	}

	public String getBBRHCJB() {
		return BBRHCJB;
	}
	
	public void setBBRHCJB(String s) {
		BBRHCJB = s;
	}

	public String getBBRHPJB() {
		return BBRHPJB;
	}
	
	public void setBBRHPJB(String s) {
		BBRHPJB = s;
	}

	public String getBBRHCJW() {
		return BBRHCJW;
	}
	
	public void setBBRHCJW(String s) {
		BBRHCJW = s;
	}
	
	public String getBBRHPJW() {
		return BBRHPJW;
	}
	
	public void setBBRHPJW(String s) {
		BBRHPJW = s;
	}
	
	public String getBBRHCJR() {
		return BBRHCJR;
	}
	
	public void setBBRHCJR(String s) {
		BBRHCJR = s;
	}

	public String getBBRHPJR() {
		return BBRHPJR;
	}
	
	public void setBBRHPJR(String s) {
		BBRHPJR = s;
	}
	
	public String getPEJP() {
		return PEJP;
	}

	public void setPEJP(String s) {
		PEJP = s;
	}
	
	public String getPTEC() {
		return PTEC;
	}
	
	public void setPTEC(String s) {
		PTEC = s;
	}
	
	public String getDEMAIN() {
		return DEMAIN;
	}
	
	public void setDEMAIN(String s) {
		DEMAIN = s;
	}
	
	public String getIINST() {
		return IINST;
	}
	
	public void setIINST(String s) {
		IINST = s;
	}

	public String getIINST1() {
		return IINST1;
	}
	
	public void setIINST1(String s) {
		IINST1 = s;
	}

	public String getIINST2() {
		return IINST2;
	}
	
	public void setIINST2(String s) {
		IINST2 = s;
	}

	public String getIINST3() {
		return IINST3;
	}
	
	public void setIINST3(String s) {
		IINST3 = s;
	}

	public String getADPS() {
		return ADPS;
	}
	
	public void setADPS(String s) {
		ADPS = s;
	}
	
	public String getIMAX() {
		return IMAX;
	}
	
	public void setIMAX(String s) {
		IMAX = s;
	}

	public String getIMAX1() {
		return IMAX1;
	}
	
	public void setIMAX1(String s) {
		IMAX1 = s;
	}

	public String getIMAX2() {
		return IMAX2;
	}
	
	public void setIMAX2(String s) {
		IMAX2 = s;
	}

	public String getIMAX3() {
		return IMAX3;
	}
	
	public void setIMAX3(String s) {
		IMAX3 = s;
	}
	
	public String getPAPP() {
		// Backed by the field PPAP.
		return PPAP;
	}
	
	public void setPAPP(String s) {
		PPAP = s;
		// Shifts the inherited current power into the previous power before parsing, so "1520"
		// makes curPower 1520.0.
		prevPower = curPower;
		curPower = Double.parseDouble(s);
	}
	
	public String getHHPHC() {
		return HHPHC;
	}
	
	public void setHHPHC(String s) {
		HHPHC = s;
	}
	
	public String getMOTDETAT() {
		return MOTDETAT;
	}
	
	public void setMOTDETAT(String s) {
		MOTDETAT = s;
	}
	
	public String getPPOT() {
		return PPOT;
	}
	
	public void setPPOT(String s) {
		PPOT = s;
	}
	
	public int getMeter() {
		return meter;
	}
	
	public void setMeter(int m) {
		// Setting the same value again notifies only if the device was already marked changed
		// elsewhere.
		if(m != meter) {
			meter = m;
			setChanged();
		}
		
		if (hasChanged())
    		notifyObservers();
	}
	
	public int getMeterMin() {
		return meterMin;
	}
	
	public void setMeterMin(int min) {
		this.meterMin = min;
	}
	
	public int getMeterMax() {
		return meterMax;
	}
	
	public void setMeterMax(int max) {
		this.meterMax = max;
	}
	
	public LinkedHashMap<String, String> getValues() {
		return values;
	}

	@Override
	public void setMultiSensorValue(String key, Double value) {
		super.setMultiSensorValue(key, value);
		// The superclass handles the key first; the meter is then rounded via float, so 1234.6
		// becomes 1235.
		if(key.equals("valuemeter")) {
			this.setMeter(Math.round(value.floatValue()));
		}
	}

	@Override
	public String getValueOfUnit(Unit u) {
		String result = null;
		
		if (u.getCode() == 19) {
			if (getIINST() != null) {
				// A total of "0" with a non-zero first phase is treated as three-phase, and the
				// phase currents are summed: "5", "3" and "4" give "12". If a phase fails to
				// parse, the sum reached so far is shown. For example, IINST1 "5" with IINST3 null
				// gives "5".
				if (getIINST().equals("0") && getIINST1() != null && !getIINST1().equals("0")) {
					Integer iinst = 0;
					try {
						iinst += Integer.parseInt(getIINST1());
						iinst += Integer.parseInt(getIINST3());
						iinst += Integer.parseInt(getIINST2());
					} catch(Exception ex) {
						IHUtils.logErrorWithThrowable("DevTeleInfo", "Could not read triphase IINST values", ex);
					}
					result = String.valueOf(iinst);
				} else {
					// Other cases show IINST as received; a null IINST leaves the result null.
					result = String.valueOf(getIINST());
				}
			}
		} else
			result = super.getValueOfUnit(u);
		
		return result;
	}
}
