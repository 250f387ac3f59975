/*
 * Describes one kind of measured quantity by an integer data-type code and turns that code into
 * what the app shows: a unit symbol, a string-resource id for the quantity's name, and a default
 * dashboard icon chosen from the device's current icon set. The symbol can be overridden with
 * setValue, and an optional exp4j formula in the variable "val" can rescale raw readings through
 * convertValue. testFormula checks a candidate expression without storing it, so callers validate
 * first and then call setFormula. clone copies all three fields so a device can edit its copy
 * without touching the source.
 */
package com.galnono.common.devices;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.icons.DefaultIconsTable;

import de.congrace.exp4j.ExpressionBuilder;

public class Unit {

	/**
	 * Data-type codes 1 to 26 used as switch keys below; TEMPHUM, UNKNOWN and the three CONSO
	 * codes have no default symbol in getValue and get an empty string there.
	 */
	public static final int DATA_TYPE_TEMPERATURE = 1;
	public static final int DATA_TYPE_CO2 = 2;
	public static final int DATA_TYPE_ELECTRICITY = 3;
	public static final int DATA_TYPE_HYGROMETRY = 4;
	public static final int DATA_TYPE_NOISE = 5;
	public static final int DATA_TYPE_PRESSURE = 6;
	public static final int DATA_TYPE_RAIN = 7;
	public static final int DATA_TYPE_RAINACC = 8;
	public static final int DATA_TYPE_WIND = 9;
	public static final int DATA_TYPE_TEMPHUM = 10;
	public static final int DATA_TYPE_UNKNOWN = 11;
	public static final int DATA_TYPE_ELECTRICITYACC = 12;
	public static final int DATA_TYPE_LUMINOSITY = 13;
	public static final int DATA_TYPE_SOILMOISTURE = 14;
	public static final int DATA_TYPE_UV = 15;
	public static final int DATA_TYPE_CONSO_CURRENT = 16;
	public static final int DATA_TYPE_CONSO_TODAY = 17;
	public static final int DATA_TYPE_CONSO_TOTAL = 18;
	public static final int DATA_TYPE_INTENSITY = 19;
	public static final int DATA_TYPE_SPTEMPERATURE = 20;
	public static final int DATA_TYPE_STEPS = 21;
	public static final int DATA_TYPE_CALORIES = 22;
	public static final int DATA_TYPE_DISTANCE = 23;
	public static final int DATA_TYPE_WEIGHT = 24;
	public static final int DATA_TYPE_FLOORS = 25;
	public static final int DATA_TYPE_VOLUME = 26;


	/**
	 * One of the DATA_TYPE_* codes; any other int is accepted but falls through every switch to
	 * the defaults.
	 */
	private int code;
	/**
	 * Symbol override; null means getValue derives the symbol from code, while a non-null value,
	 * even an empty string, is returned as is.
	 */
	private String value;

	/**
	 * Expression over IHVAL_FOR_FORMULA; null or empty means convertValue leaves readings
	 * unchanged.
	 */
	private String formula;

	/**
	 * Name the formula must use for the raw reading, e.g. "val/1000" turns 2500.0 into 2.5.
	 */
	public static final String IHVAL_FOR_FORMULA = "val";

	public Unit(int pCode) {
		code = pCode;
	}

	/**
	 * Builds a new Unit rather than calling super.clone, copying code and creating new String
	 * objects for a non-null override and formula; nulls stay null.
	 */
	@Override
	public Unit clone() {
		Unit u = new Unit(code);
		u.setValue((value != null) ? new String(value) : null);
		u.setFormula((formula != null) ? new String(formula) : null);

		return u;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * The override wins whenever it is non-null; otherwise the code picks a fixed symbol, e.g.
	 * code 6 (PRESSURE) with no override gives "mbar", and codes 10, 11, 16, 17, 18 or unknown
	 * ints give "".
	 */
	public String getValue() {
		String rc="";
		if (value!=null)
			rc=value;
		else {
			switch(code) {
				case DATA_TYPE_TEMPERATURE : rc = "°C"; break;
				case DATA_TYPE_SPTEMPERATURE : rc = "°C"; break;
				case DATA_TYPE_CO2 : rc = "ppm"; break;
				case DATA_TYPE_ELECTRICITY : rc = "W"; break;
				case DATA_TYPE_HYGROMETRY : rc = "%"; break;
				case DATA_TYPE_NOISE : rc = "db"; break;
				case DATA_TYPE_PRESSURE : rc = "mbar"; break;
				case DATA_TYPE_RAIN : rc = "mm/h"; break;
				case DATA_TYPE_RAINACC : rc = "mm"; break;
				case DATA_TYPE_ELECTRICITYACC : rc = "kWh"; break;
				case DATA_TYPE_WIND : rc = "km/h"; break;
				case DATA_TYPE_LUMINOSITY : rc = "lux"; break;
				case DATA_TYPE_SOILMOISTURE : rc = "Pa"; break;
				case DATA_TYPE_UV : rc = "/16"; break;
				case DATA_TYPE_INTENSITY : rc = "A"; break;
				// Steps and floors use the localized resource text, lower-cased, so these two
				// codes need the application context to be available.
				case DATA_TYPE_STEPS : rc = IHApplication.getAppContext().getString(AppResources.StringRes.unit_steps).toLowerCase(); break;
				case DATA_TYPE_FLOORS : rc = IHApplication.getAppContext().getString(AppResources.StringRes.unit_floors).toLowerCase(); break;
				case DATA_TYPE_CALORIES : rc = "cals"; break;
				case DATA_TYPE_VOLUME : rc = "L"; break;
				case DATA_TYPE_WEIGHT : rc = "kg"; break;
				case DATA_TYPE_DISTANCE : rc="km"; break;
			}
		}
		return rc;
	}

	public void setValue(String v) {
		value=v;
	}

	/**
	 * Returns a string-resource id, not text; every code from 1 to 26 has a case except UNKNOWN
	 * (11), which, like any out-of-range code, keeps AppResources.StringRes.unknown.
	 */
	public int getDisplay() {
		int rc = AppResources.StringRes.unknown;
		switch(code) {
			case DATA_TYPE_TEMPERATURE : rc = AppResources.StringRes.unit_temperature; break;
			case DATA_TYPE_SPTEMPERATURE : rc = AppResources.StringRes.unit_sptemperature; break;
			case DATA_TYPE_CO2 : rc = AppResources.StringRes.unit_co2; break;
			case DATA_TYPE_ELECTRICITY : rc = AppResources.StringRes.unit_electricity; break;
			case DATA_TYPE_HYGROMETRY : rc = AppResources.StringRes.unit_hygrometry; break;
			case DATA_TYPE_NOISE : rc = AppResources.StringRes.unit_noise; break;
			case DATA_TYPE_PRESSURE : rc = AppResources.StringRes.unit_pressure; break;
			case DATA_TYPE_RAIN : rc = AppResources.StringRes.unit_rain; break;
			case DATA_TYPE_RAINACC : rc = AppResources.StringRes.unit_rainacc; break;
			case DATA_TYPE_ELECTRICITYACC : rc = AppResources.StringRes.unit_electricitytotal; break;
			case DATA_TYPE_WIND : rc = AppResources.StringRes.unit_wind; break;
			case DATA_TYPE_LUMINOSITY : rc = AppResources.StringRes.unit_luminosity; break;
			case DATA_TYPE_SOILMOISTURE : rc = AppResources.StringRes.unit_soilmoisture; break;
			case DATA_TYPE_UV : rc = AppResources.StringRes.unit_uv; break;
			case DATA_TYPE_TEMPHUM : rc = AppResources.StringRes.unit_temphum; break;
			case DATA_TYPE_CONSO_CURRENT : rc = AppResources.StringRes.unit_conso_current; break;
			case DATA_TYPE_CONSO_TODAY : rc = AppResources.StringRes.unit_conso_today; break;
			case DATA_TYPE_CONSO_TOTAL : rc = AppResources.StringRes.unit_conso_total; break;
			case DATA_TYPE_INTENSITY : rc = AppResources.StringRes.unit_intensity; break;
			case DATA_TYPE_STEPS : rc = AppResources.StringRes.unit_steps; break;
			case DATA_TYPE_CALORIES : rc = AppResources.StringRes.unit_calories; break;
			case DATA_TYPE_VOLUME : rc = AppResources.StringRes.unit_volume; break;
			case DATA_TYPE_WEIGHT : rc = AppResources.StringRes.unit_weight; break;
			case DATA_TYPE_DISTANCE : rc = AppResources.StringRes.unit_distance; break;
			case DATA_TYPE_FLOORS : rc = AppResources.StringRes.unit_floors; break;
		}
		return rc;
	}

	/**
	 * Starts from the DEV_GENERIC entry and overrides it per code; codes without a case, such as
	 * TEMPHUM and SOILMOISTURE, keep the generic icon. Each choice passes index 0 of a list from
	 * the device's mIHm.mCurIcons to IHMain.listIcon.
	 */
	public int getDefaultDashboardIcon(IHDevice pDevice) {
		IHMain mainContext = pDevice.mIHm;
		int defaultIconId = IHMain.listIcon(mainContext.mCurIcons.DEV_GENERIC.list,0);
		switch(code) {
			case DATA_TYPE_TEMPERATURE : defaultIconId = IHMain.listIcon(mainContext.mCurIcons.DEV_TEMP.list,0); break;
			case DATA_TYPE_SPTEMPERATURE : defaultIconId = IHMain.listIcon(mainContext.mCurIcons.DEV_TEMP.list,0); break;
			case DATA_TYPE_CO2 : defaultIconId = IHMain.listIcon(mainContext.mCurIcons.DEV_CO2.list,0); break;
			case DATA_TYPE_ELECTRICITY : defaultIconId = IHMain.listIcon(mainContext.mCurIcons.DEV_ELEC.list,0); break;
			case DATA_TYPE_INTENSITY : defaultIconId = IHMain.listIcon(mainContext.mCurIcons.DEV_ELEC.list,0); break;
			case DATA_TYPE_HYGROMETRY : defaultIconId = IHMain.listIcon(mainContext.mCurIcons.DEV_HYGRO.list,0); break;
			case DATA_TYPE_NOISE : defaultIconId = IHMain.listIcon(mainContext.mCurIcons.DEV_NOISE.list,0); break;
			case DATA_TYPE_PRESSURE : defaultIconId = IHMain.listIcon(mainContext.mCurIcons.DEV_PRESSURE.list,0); break;
			case DATA_TYPE_RAIN : defaultIconId = IHMain.listIcon(mainContext.mCurIcons.DEV_RAIN.list,0); break;
			case DATA_TYPE_RAINACC : defaultIconId = IHMain.listIcon(mainContext.mCurIcons.DEV_RAIN.list,0); break;
			case DATA_TYPE_ELECTRICITYACC : defaultIconId = IHMain.listIcon(mainContext.mCurIcons.DEV_ELEC.list,0); break;
			case DATA_TYPE_WIND : defaultIconId = IHMain.listIcon(mainContext.mCurIcons.DEV_WIND.list,0); break;
			case DATA_TYPE_LUMINOSITY : defaultIconId = IHMain.listIcon(mainContext.mCurIcons.DEV_LUM.list,0); break;
			case DATA_TYPE_UV : defaultIconId = IHMain.listIcon(mainContext.mCurIcons.DEV_UV.list,0); break;
			case DATA_TYPE_STEPS : defaultIconId = IHMain.listIcon(mainContext.mCurIcons.DEV_FOOTSTEPS.list,0); break;
			case DATA_TYPE_FLOORS : defaultIconId = IHMain.listIcon(mainContext.mCurIcons.DEV_FLOORS.list,0); break;
			case DATA_TYPE_CALORIES : defaultIconId = IHMain.listIcon(mainContext.mCurIcons.DEV_CALORIES.list,0); break;
			case DATA_TYPE_VOLUME : defaultIconId = IHMain.listIcon(mainContext.mCurIcons.DEV_FUEL.list,0); break;
			case DATA_TYPE_WEIGHT : defaultIconId = IHMain.listIcon(mainContext.mCurIcons.DEV_SCALE.list,0); break;
			case DATA_TYPE_DISTANCE : defaultIconId = IHMain.listIcon(mainContext.mCurIcons.DEV_DISTANCE.list,0); break;
			// Consumption codes first take the generic counter icon, then refine it for a
			// DevCounter whose counter type is "1" to "4" (hygro, gas, elec, fuel icons); any
			// other type keeps the generic one.
			case DATA_TYPE_CONSO_CURRENT :
				defaultIconId = IHMain.listIcon(mainContext.mCurIcons.CNT_GENERIC_NOW.list,0);
				if (pDevice instanceof DevCounter) {
					if (((DevCounter) pDevice).getCounterType().equalsIgnoreCase("1"))
						defaultIconId = IHMain.listIcon(mainContext.mCurIcons.CNT_HYGRO_NOW.list,0);
					else if (((DevCounter) pDevice).getCounterType().equalsIgnoreCase("2"))
						defaultIconId = IHMain.listIcon(mainContext.mCurIcons.CNT_GAS_NOW.list,0);
					else if (((DevCounter) pDevice).getCounterType().equalsIgnoreCase("3"))
						defaultIconId = IHMain.listIcon(mainContext.mCurIcons.CNT_ELEC_NOW.list,0);
					else if (((DevCounter) pDevice).getCounterType().equalsIgnoreCase("4"))
						defaultIconId = IHMain.listIcon(mainContext.mCurIcons.CNT_FUEL_NOW.list,0);
				}
				break;
			// Same counter-type mapping as the current-consumption case, using the TODAY icon
			// lists.
			case DATA_TYPE_CONSO_TODAY :
				defaultIconId = IHMain.listIcon(mainContext.mCurIcons.CNT_GENERIC_TODAY.list,0);
				if (pDevice instanceof DevCounter) {
					if (((DevCounter) pDevice).getCounterType().equalsIgnoreCase("1"))
						defaultIconId = IHMain.listIcon(mainContext.mCurIcons.CNT_HYGRO_TODAY.list,0);
					else if (((DevCounter) pDevice).getCounterType().equalsIgnoreCase("2"))
						defaultIconId = IHMain.listIcon(mainContext.mCurIcons.CNT_GAS_TODAY.list,0);
					else if (((DevCounter) pDevice).getCounterType().equalsIgnoreCase("3"))
						defaultIconId = IHMain.listIcon(mainContext.mCurIcons.CNT_ELEC_TODAY.list,0);
					else if (((DevCounter) pDevice).getCounterType().equalsIgnoreCase("4"))
						defaultIconId = IHMain.listIcon(mainContext.mCurIcons.CNT_FUEL_TODAY.list,0);
				}
				break;
			// Same counter-type mapping again, using the TOTAL icon lists.
			case DATA_TYPE_CONSO_TOTAL :
				defaultIconId = IHMain.listIcon(mainContext.mCurIcons.CNT_GENERIC_TOTAL.list,0);
				if (pDevice instanceof DevCounter) {
					if (((DevCounter) pDevice).getCounterType().equalsIgnoreCase("1"))
						defaultIconId = IHMain.listIcon(mainContext.mCurIcons.CNT_HYGRO_TOTAL.list,0);
					else if (((DevCounter) pDevice).getCounterType().equalsIgnoreCase("2"))
						defaultIconId = IHMain.listIcon(mainContext.mCurIcons.CNT_GAS_TOTAL.list,0);
					else if (((DevCounter) pDevice).getCounterType().equalsIgnoreCase("3"))
						defaultIconId = IHMain.listIcon(mainContext.mCurIcons.CNT_ELEC_TOTAL.list,0);
					else if (((DevCounter) pDevice).getCounterType().equalsIgnoreCase("4"))
						defaultIconId = IHMain.listIcon(mainContext.mCurIcons.CNT_FUEL_TOTAL.list,0);
				}
				break;
			// Only a DevGenericSensor with a "defaultIcon" parameter gets a named icon; if that
			// name is not in the icon table the generic icon is set again, and other devices keep
			// the initial generic value.
			case DATA_TYPE_UNKNOWN :
				if ((pDevice instanceof DevGenericSensor)&&(pDevice.getParam("defaultIcon")!=null)) {
					DefaultIconsTable.DefaultIcon icon = mainContext.mCurIcons.getDefaultIcon(pDevice.getParam("defaultIcon"));
					if (icon!=null)
						defaultIconId = IHMain.listIcon(icon.list,0);
					else
						defaultIconId = IHMain.listIcon(mainContext.mCurIcons.DEV_GENERIC.list,0);
				}
		}
		return defaultIconId;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String f) {
		formula = f;
	}

	/**
	 * Only parses the expression with "val" declared and never evaluates it, so a formula that
	 * parses is accepted even if it fails for some readings. Null or empty input returns false
	 * without logging; a parse exception is logged and returns false. The candidate is not stored.
	 */
	public boolean testFormula(String pFormulaCandidate) {
		boolean rc=true;
		if ((pFormulaCandidate!=null)&&(!pFormulaCandidate.equals(""))) {
			try {
				// The built expression is discarded; only whether build throws matters.
				new ExpressionBuilder(pFormulaCandidate).withVariableNames(IHVAL_FOR_FORMULA).build();
			} catch(Exception e) {
				IHUtils.logErrorWithThrowable("Unit","Invalid formula : " + pFormulaCandidate,e);
				rc = false;
			}
		} else {
			rc = false;
		}
		return rc;
	}

	/**
	 * Returns the input unchanged when the formula is null or empty or the input is null.
	 * Otherwise it binds val to the reading and evaluates, e.g. formula "val*1.8+32" with 20.0
	 * gives 68.0.
	 */
	public Double convertValue(Double pValue) {
		Double rc = pValue;
		if ( (formula!=null) && (!formula.equals("")) && (pValue!=null)) {
			try {
				// The formula is parsed again on every call; nothing is cached between readings.
				ExpressionBuilder evaluator = new ExpressionBuilder(formula);
				Number rcNb = evaluator.withVariable(IHVAL_FOR_FORMULA,pValue.doubleValue()).build().calculate();
				// The result is cast to Double; if evaluation or the cast throws, the catch below
				// logs the formula and the unconverted input is returned.
				rc = (Double) rcNb;
			} catch(Exception e) {
				IHUtils.logErrorWithThrowable("Unit","Error in conversion : " + formula,e);
			}
		}
		return rc;
	}
}
