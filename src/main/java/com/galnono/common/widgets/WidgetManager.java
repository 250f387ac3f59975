/*
 * Maps a device object to the UI pieces that can show it: the dashboard widget classes offered for
 * it, the smartwatch list and detail view classes, fixed menus of composite and generic widgets,
 * and inflated list or dashboard views bound to the device. One shared instance keeps the Context
 * most recently passed to getWidgetManager, and both inflating methods read that stored context.
 * Dashboard choices compare the exact runtime class, while the smartwatch and list lookups use
 * instanceof chains where the first match wins. getDashWidgetFromDevice asks
 * getDashWidgetResourceFromDevice for a layout id and treats -1 as no match, logging an error and
 * returning null; getListWidgetFromDevice uses the same -1 convention internally.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.view.LayoutInflater;

import com.galnono.common.devices.ADevSensor;
import com.galnono.common.devices.DevAlarmState;
import com.galnono.common.devices.DevCO2;
import com.galnono.common.devices.DevCO2Alert;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.DevCameraLink;
import com.galnono.common.devices.DevCameraZiBase;
import com.galnono.common.devices.DevCombination;
import com.galnono.common.devices.DevCounter;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevDoor;
import com.galnono.common.devices.DevElectricity;
import com.galnono.common.devices.DevEvents;
import com.galnono.common.devices.DevFlood;
import com.galnono.common.devices.DevGasAlert;
import com.galnono.common.devices.DevGenAlert;
import com.galnono.common.devices.DevGenericSensor;
import com.galnono.common.devices.DevHygrometry;
import com.galnono.common.devices.DevIntensity;
import com.galnono.common.devices.DevKarotz;
import com.galnono.common.devices.DevLock;
import com.galnono.common.devices.DevLuminosity;
import com.galnono.common.devices.DevMotion;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevNoise;
import com.galnono.common.devices.DevPilotWire;
import com.galnono.common.devices.DevPlant;
import com.galnono.common.devices.DevPlayer;
import com.galnono.common.devices.DevPlaylist;
import com.galnono.common.devices.DevPressure;
import com.galnono.common.devices.DevRGBLight;
import com.galnono.common.devices.DevRGBLightDim;
import com.galnono.common.devices.DevRain;
import com.galnono.common.devices.DevRemoteRocker1;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSiren;
import com.galnono.common.devices.DevSmoke;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTank;
import com.galnono.common.devices.DevTeleInfo;
import com.galnono.common.devices.DevTempHygro;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.DevTrackerCalories;
import com.galnono.common.devices.DevTrackerDistance;
import com.galnono.common.devices.DevTrackerFloors;
import com.galnono.common.devices.DevTrackerSteps;
import com.galnono.common.devices.DevTrackerWeight;
import com.galnono.common.devices.DevUV;
import com.galnono.common.devices.DevVariables;
import com.galnono.common.devices.DevVirtual;
import com.galnono.common.devices.DevWind;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.AppParameters;
import com.galnono.common.IHUtils;
import com.galnono.common.AppResources;
import com.galnono.common.smartwatch.detailviews.DetailsCO2;
import com.galnono.common.smartwatch.detailviews.DetailsCamera;
import com.galnono.common.smartwatch.detailviews.DetailsDimmer;
import com.galnono.common.smartwatch.detailviews.DetailsDoor;
import com.galnono.common.smartwatch.detailviews.DetailsElectricity;
import com.galnono.common.smartwatch.detailviews.DetailsHygrometry;
import com.galnono.common.smartwatch.detailviews.DetailsLock;
import com.galnono.common.smartwatch.detailviews.DetailsLuminosity;
import com.galnono.common.smartwatch.detailviews.DetailsMotion;
import com.galnono.common.smartwatch.detailviews.DetailsMultiSwitch;
import com.galnono.common.smartwatch.detailviews.DetailsNoise;
import com.galnono.common.smartwatch.detailviews.DetailsPlant;
import com.galnono.common.smartwatch.detailviews.DetailsPressure;
import com.galnono.common.smartwatch.detailviews.DetailsRain;
import com.galnono.common.smartwatch.detailviews.DetailsScene;
import com.galnono.common.smartwatch.detailviews.DetailsShutter;
import com.galnono.common.smartwatch.detailviews.DetailsSmoke;
import com.galnono.common.smartwatch.detailviews.DetailsSwitch;
import com.galnono.common.smartwatch.detailviews.DetailsTemp;
import com.galnono.common.smartwatch.detailviews.DetailsTempHygro;
import com.galnono.common.smartwatch.detailviews.DetailsThermostat;
import com.galnono.common.smartwatch.detailviews.DetailsUV;
import com.galnono.common.smartwatch.detailviews.DetailsVariables;
import com.galnono.common.smartwatch.detailviews.DetailsWind;
import com.galnono.common.smartwatch.listviews.Sw2ListCO2;
import com.galnono.common.smartwatch.listviews.Sw2ListCamera;
import com.galnono.common.smartwatch.listviews.Sw2ListDimmer;
import com.galnono.common.smartwatch.listviews.Sw2ListDoor;
import com.galnono.common.smartwatch.listviews.Sw2ListElectricity;
import com.galnono.common.smartwatch.listviews.Sw2ListHygrometry;
import com.galnono.common.smartwatch.listviews.Sw2ListLock;
import com.galnono.common.smartwatch.listviews.Sw2ListLuminosity;
import com.galnono.common.smartwatch.listviews.Sw2ListMotion;
import com.galnono.common.smartwatch.listviews.Sw2ListMultiSwitch;
import com.galnono.common.smartwatch.listviews.Sw2ListNoise;
import com.galnono.common.smartwatch.listviews.Sw2ListPlant;
import com.galnono.common.smartwatch.listviews.Sw2ListPressure;
import com.galnono.common.smartwatch.listviews.Sw2ListRain;
import com.galnono.common.smartwatch.listviews.Sw2ListScene;
import com.galnono.common.smartwatch.listviews.Sw2ListShutter;
import com.galnono.common.smartwatch.listviews.Sw2ListSmoke;
import com.galnono.common.smartwatch.listviews.Sw2ListSwitch;
import com.galnono.common.smartwatch.listviews.Sw2ListTemp;
import com.galnono.common.smartwatch.listviews.Sw2ListTempHygro;
import com.galnono.common.smartwatch.listviews.Sw2ListThermostat;
import com.galnono.common.smartwatch.listviews.Sw2ListUV;
import com.galnono.common.smartwatch.listviews.Sw2ListVariables;
import com.galnono.common.smartwatch.listviews.Sw2ListWind;

import java.util.ArrayList;

/**
 * Global widget manager. 
 * 
 * Handles dashboard mode, controlling views drawing
 * based on device type.
 * 
 * Can draw the custom views once it found the fitting view from controller layer
 */
public class WidgetManager {
	
	/**
	 * Logging tag (for debugging)
	 */
	private static final String TAG = "IH_WidgetManager";
	
	/**
	 * The singleton instance
	 */
	private static WidgetManager myWm = null;
	
	/**
	 * Context used to inflate widget views
	 */
	private Context context;
	
	/**
	 * Singleton getter. Will instanciate it new upon first use
	 * @param context The context used to inflate widget views
	 * @return The widget manager unique instance
	 */
	public static WidgetManager getWidgetManager(Context context) {
		// The instance is created only on the first call; every later call returns that same
		// object.
		if (myWm == null)
			myWm = new WidgetManager();
		// The context is overwritten on every call, even when the instance already exists, so all
		// later inflation by any holder of the instance uses the context of the most recent
		// caller.
		myWm.context = context;
		return myWm;
	}
	
	/**
	 * Get the possible dashboard widgets that can be instanciated for a given IHDevice. 
	 * Will check the device depending on its type
	 * @param controller the device to get allowed views
	 * @return a list of the classes for dashboard widgets that can accept the device
	 */
	public ArrayList<Class<?>> getPossibleDashWidgetsForDevice(IHDevice controller) {

		// The result is never null: a null controller or a class that matches no branch yields an
		// empty list, or only the graph widget added at the end.
		ArrayList<Class<?>> res = new ArrayList<Class<?>>();
		// Every branch below compares getClass() with ==, so only the exact class matches and a
		// subclass gets nothing from its parent's branch. For example, a subclass of DevSwitch
		// skips the SWITCH branch and can only receive DashGraphWidget from the check at the end.
		if (controller != null) {
			
			/*** VIRTUALDEVICE ***/
			if (controller.getClass() == DevVirtual.class) {
				res.add(WidgetVirtualDash.class);
				res.add(WidgetVirtualDash2.class);
				res.add(WidgetVirtualDash3.class);
				res.add(WidgetVirtualDash4.class);
			}
			
			/*** PLAYER ***/
			else if (controller.getClass() == DevPlayer.class) {
				res.add(WidgetPlayerDash.class);
				res.add(WidgetPlayerDash2.class);
			}

			/*** SWITCH ***/
			else if (controller.getClass() == DevSwitch.class) { 
					// Only actionable switches get the interactive widgets, and the pulse widget
					// also needs isPulseable(). An actionable, pulseable switch yields SwitchDash,
					// SwitchDash2, SwitchDash4, SwitchDash5, SwitchDash3 in that order. A
					// non-actionable switch yields WidgetSwitchDash3 alone.
					if (((DevSwitch)controller).isActionnable()) {
						res.add(WidgetSwitchDash.class);
						res.add(WidgetSwitchDash2.class);
						if (((DevSwitch)controller).isPulseable())
							res.add(WidgetSwitchDash4.class);
						res.add(WidgetSwitchDash5.class);
					}
					res.add(WidgetSwitchDash3.class);	
			}
			
			/*** DIMMER ***/
			else if (controller.getClass() == DevDimmer.class) { 
					// A dimmer is cast to DevSwitch to read isActionnable(). An actionable dimmer
					// gets nine entries: SwitchDash, SwitchDash2, SwitchDash5, SwitchDash3,
					// DimmerDash, DimmerDash2, DimmerDash4, DimmerDash3, QubinoPilotWireDash. A
					// non-actionable one gets the three unconditional ones: SwitchDash3,
					// DimmerDash3 and QubinoPilotWireDash.
					if (((DevSwitch)controller).isActionnable()) {
						res.add(WidgetSwitchDash.class);
						res.add(WidgetSwitchDash2.class);
						res.add(WidgetSwitchDash5.class);
					}
					res.add(WidgetSwitchDash3.class);	
					if (((DevSwitch)controller).isActionnable()) {
						res.add(WidgetDimmerDash.class);
						res.add(WidgetDimmerDash2.class);
						res.add(WidgetDimmerDash4.class);
					}
					res.add(WidgetDimmerDash3.class);
					// The pilot wire widget is offered to every DevDimmer, whether it is
					// actionable or not.
					res.add(WidgetQubinoPilotWireDash.class);
			}
			
			/*** RGB LIGHT DIM ***/
			else if (controller.getClass() == DevRGBLightDim.class) { 
					// The three RGB widgets are always offered, and the switch widgets plus
					// WidgetDimmerDash are added only when the device is actionable. That gives
					// eight entries for an actionable device and four otherwise, with
					// WidgetSwitchDash3 always among them.
					res.add(WidgetRGBLightDash.class);
					res.add(WidgetRGBLightDash2.class);
					res.add(WidgetRGBLightDash3.class);
					if (((DevSwitch)controller).isActionnable()) {
						res.add(WidgetSwitchDash.class);
						res.add(WidgetSwitchDash2.class);
						res.add(WidgetSwitchDash5.class);
						res.add(WidgetDimmerDash.class);
					}
					res.add(WidgetSwitchDash3.class);	
			}
			
			/*** RGB LIGHT ***/
			else if (controller.getClass() == DevRGBLight.class) { 
					// This branch matches the plain RGB light class only, and it has no dimmer
					// widget. The result is seven entries when actionable and four when not.
					res.add(WidgetRGBLightDash.class);
					res.add(WidgetRGBLightDash2.class);
					res.add(WidgetRGBLightDash3.class);
					if (((DevSwitch)controller).isActionnable()) {
						res.add(WidgetSwitchDash.class);
						res.add(WidgetSwitchDash2.class);
						res.add(WidgetSwitchDash5.class);
					}
					res.add(WidgetSwitchDash3.class);	
			}
			
			/*** COMBINATION ***/
			else if (controller.getClass() == DevCombination.class)
				res.add(WidgetCombinationDash.class);

			/*** CAMERA ***/
			else if (controller.getClass() == DevCamera.class) { 
				DevCamera cam = (DevCamera)controller;
				// The live snapshot widget is offered only when the camera reports snapshot
				// capability. The static camera widget is added in every case. Here cam cannot be
				// null because controller was already checked.
				if (cam != null && cam.getSnapshotCapability()) {
					res.add(WidgetCameraDash.class);
				}
				res.add(WidgetCameraStaticDash.class);
			}

			/*** CAMERA EXTERNAL LINK ***/
			else if (controller.getClass() == DevCameraLink.class) {
				res.add(WidgetCameraLinkDash.class);
			}
			
			/*** VARIABLES ***/
			else if (controller.getClass() == DevVariables.class)
				res.add(WidgetVariablesDash.class);
			
			/*** TELEINFO ***/
			else if (controller.getClass() == DevTeleInfo.class)
				res.add(WidgetTeleinfoDash.class);
			
			/*** ELECTRICITY ***/
			else if (controller.getClass() == DevElectricity.class) {
				// An electricity device gets both a power widget and a kWh widget.
				res.add(WidgetElectricityDash.class);
				res.add(WidgetElectricityKWHDash.class);
			}
			
			/*** TEMPERATURE ***/
			else if (controller.getClass() == DevTemperature.class) {
				res.add(WidgetTemperatureDash.class);
			}
			
			/*** TANK ***/
			else if (controller.getClass() == DevTank.class) {
				res.add(WidgetTankDash.class);
			}

			/*** HYGROMETRY ***/
			else if (controller.getClass() == DevHygrometry.class)
				res.add(WidgetHygrometryDash.class);
			
			/*** TEMPHYGRO ***/
			else if (controller.getClass() == DevTempHygro.class)
				res.add(WidgetTempHygroDash.class);
			
			/*** KAROTZ ***/
			else if (controller.getClass() == DevKarotz.class)
				res.add(WidgetKarotzDash.class);
			
			/*** LOCK ***/
			else if (controller.getClass() == DevLock.class) {
				// A lock offers two dashboard variants.
				res.add(WidgetLockDash.class);
				res.add(WidgetLockDash2.class);
			}
			
			/*** SCENE ***/
			else if (controller.getClass() == DevScene.class)
				res.add(WidgetSceneDash.class);
			
			/*** WIND ***/
			else if (controller.getClass() == DevWind.class)
				res.add(WidgetWindDash.class);
			
			/*** DOOR ***/
			else if (controller.getClass() == DevDoor.class)
				res.add(WidgetDoorDash.class);
			
			/*** MOTION ***/
			else if (controller.getClass() == DevMotion.class)
				res.add(WidgetMotionDash.class);
			
			/*** PRESSURE ***/
			else if (controller.getClass() == DevPressure.class)
				res.add(WidgetPressureDash.class);
			
			/*** NOISE ***/
			else if (controller.getClass() == DevNoise.class)
				res.add(WidgetNoiseDash.class);
			
			/*** CO2 ***/
			else if (controller.getClass() == DevCO2.class)
				res.add(WidgetCO2Dash.class);

			/*** LUMINOSITY ***/
			else if (controller.getClass() == DevLuminosity.class)
				res.add(WidgetLuminosityDash.class);

			/*** UV ***/
			else if (controller.getClass() == DevUV.class)
				res.add(WidgetUVDash.class);

			/*** RAIN ***/
			else if (controller.getClass() == DevRain.class)
				res.add(WidgetRainDash.class);
			
			/*** SMOKE ***/
			else if (controller.getClass() == DevSmoke.class)
				res.add(WidgetSmokeDash.class);
			
			/*** SHUTTER ***/
			else if (controller.getClass() == DevShutter.class) {
				// All four shutter variants are offered unconditionally.
				res.add(WidgetShutterDash.class);
				res.add(WidgetShutterDash2.class);
				res.add(WidgetShutterDash3.class);
				res.add(WidgetShutterDash4.class);
			}

			/*** MULTISWITCH ***/
			else if (controller.getClass() == DevMultiSwitch.class)
				res.add(WidgetMultiSwitchDash.class);
			
			/*** PILOTWIRE ***/
			else if (controller.getClass() == DevPilotWire.class)
				res.add(WidgetMultiSwitchDash.class);
			
			/*** ALARMSTATE ***/
			else if (controller.getClass() == DevAlarmState.class)
				res.add(WidgetAlarmStateDash.class);
			
			/*** THERMOSTAT ***/
			else if (controller.getClass() == DevThermostat.class) {
				// A thermostat offers two variants, with no further condition.
				res.add(WidgetThermostatDash.class);
				res.add(WidgetThermostatDash2.class);
			}
			
			/*** GENERIC SENSOR ***/
			else if (controller.getClass() == DevGenericSensor.class) {
				// A generic sensor offers three variants; a graphable one also gets the graph
				// widget added below.
				res.add(WidgetGenericSensorDash.class);
				res.add(WidgetGenericSensorDash2.class);
				res.add(WidgetGenericSensorDash3.class);
			}
			
			/*** Counter ***/
			else if (controller.getClass() == DevCounter.class) {
				// A counter offers four views of the same device, with no condition.
				res.add(WidgetCounterDash.class);
				res.add(WidgetCounterDashToday.class);
				res.add(WidgetCounterDashTotal.class);
				res.add(WidgetCounterDashGlobal.class);
			}
			
			/*** PLANT ***/
			else if (controller.getClass() == DevPlant.class) {
				res.add(WidgetPlantDash.class);
			}
			
			/*** CO2ALERT ***/
			else if (controller.getClass() == DevCO2Alert.class) {
				res.add(WidgetCO2AlertDash.class);
			}
			/*** GASALERT ***/
			else if (controller.getClass() == DevGasAlert.class) {
				// Each alert type (CO2, gas, generic, flood) has its own single dashboard widget.
				res.add(WidgetGasAlertDash.class);
			}
			/*** GENALERT ***/
			else if (controller.getClass() == DevGenAlert.class) {
				res.add(WidgetGenAlertDash.class);
			}
			/*** FLOOD ***/
			else if (controller.getClass() == DevFlood.class) {
				res.add(WidgetFloodDash.class);
			}
			
			/*** SIREN ***/
			else if (controller.getClass() == DevSiren.class)
				res.add(WidgetMultiSwitchDash.class);

			/*** INTENSITY ***/
			else if (controller.getClass() == DevIntensity.class)
				res.add(WidgetIntensityDash.class);
			
			/*** PLAYLIST ***/
			else if (controller.getClass() == DevPlaylist.class)
				res.add(WidgetPlaylistDash.class);

			/*** EVENT ***/
			else if (controller.getClass() == DevEvents.class)
				res.add(WidgetEventsDash.class);

			/*** TRACKER ***/
			else if (controller.getClass() == DevTrackerCalories.class)
				res.add(WidgetTrackerCaloriesGaugeDash.class);
			else if (controller.getClass() == DevTrackerDistance.class)
				res.add(WidgetTrackerDistanceGaugeDash.class);
			else if (controller.getClass() == DevTrackerSteps.class)
				res.add(WidgetTrackerStepsGaugeDash.class);
			else if (controller.getClass() == DevTrackerWeight.class)
				res.add(WidgetTrackerWeightGaugeDash.class);
			else if (controller.getClass() == DevTrackerFloors.class)
				res.add(WidgetTrackerFloorsGaugeDash.class);
			
			// Add dashboard widget view which can display all graphable device (generic).
			if (controller instanceof ADevSensor) {
				// This check sits outside the else-if chain and uses instanceof. Any ADevSensor,
				// including a subclass that matched no branch above, gets the generic graph widget
				// when isGraphable() returns true. It is always appended last, after the
				// type-specific widgets.
				if ((((ADevSensor)controller)).isGraphable())
					res.add(DashGraphWidget.class);
			}

		}
		
		// The caller receives classes, not instances; nothing is instantiated or inflated here.
		return res;
	}
	
	/**
	 * Get the smartwatch list view class that can handle this device.
	 * This allows to implement simple interfaces such as for Smartwatch.
	 * @param controller the device of interest
	 * @return the list view class, or null if none matches
	 */
	public static Class<?> getSmartWatchListWidget(IHDevice controller) {		
		// This is an instanceof chain that returns on the first match, so order matters. DevDimmer
		// is tested before DevSwitch and DevTempHygro before DevTemperature, so the more specific
		// view wins whenever the later type is a supertype. A null controller fails every
		// instanceof test and ends at null.
		if (controller instanceof DevDimmer)
			return Sw2ListDimmer.class;
		if (controller instanceof DevSwitch)
			return Sw2ListSwitch.class;
		if (controller instanceof DevShutter)
			return Sw2ListShutter.class;
		if (controller instanceof DevCamera)
			return Sw2ListCamera.class;
		if (controller instanceof DevTempHygro)
			return Sw2ListTempHygro.class;
		if (controller instanceof DevTemperature)
			return Sw2ListTemp.class;
		if (controller instanceof DevHygrometry)
			return Sw2ListHygrometry.class;
		if (controller instanceof DevCO2)
			return Sw2ListCO2.class;
		if (controller instanceof DevNoise)
			return Sw2ListNoise.class;
		if (controller instanceof DevPressure)
			return Sw2ListPressure.class;
		if (controller instanceof DevUV)
			return Sw2ListUV.class;
		if (controller instanceof DevScene)
			return Sw2ListScene.class;
		if (controller instanceof DevLock)
			return Sw2ListLock.class;
		if (controller instanceof DevWind)
			return Sw2ListWind.class;
		if (controller instanceof DevSmoke)
			return Sw2ListSmoke.class;
		if (controller instanceof DevDoor)
			return Sw2ListDoor.class;
		if (controller instanceof DevMotion)
			return Sw2ListMotion.class;
		if (controller instanceof DevLuminosity)
			return Sw2ListLuminosity.class;
		if (controller instanceof DevElectricity)
			return Sw2ListElectricity.class;
		if (controller instanceof DevRain)
			return Sw2ListRain.class;
		if (controller instanceof DevPlant)
			return Sw2ListPlant.class;
		if (controller instanceof DevVariables)
			return Sw2ListVariables.class;
		if (controller instanceof DevMultiSwitch)
			return Sw2ListMultiSwitch.class;
		if (controller instanceof DevThermostat)
			return Sw2ListThermostat.class;

		// Types not listed above get no smartwatch list view, and the caller must handle null.
		// Examples are DevPlayer, DevCounter and DevRGBLight unless they extend a listed type.
		return null;
	}

	/**
	 * Get the smartwatch detail view class that can handle this device.
	 * This allows to implement simple interfaces such as for Smartwatch.
	 * @param controller the device of interest
	 * @return the detail view class, or null if none matches
	 */
	public static Class<?> getSmartWatchDetailWidget(IHDevice controller) {		
		// These tests cover the same types in the same order as getSmartWatchListWidget. As a
		// result, a device gets either both a smartwatch list class and a detail class, or neither
		// of them.
		if (controller instanceof DevDimmer)
			return DetailsDimmer.class;
		if (controller instanceof DevSwitch)
			return DetailsSwitch.class;
		if (controller instanceof DevShutter)
			return DetailsShutter.class;
		if (controller instanceof DevCamera)
			return DetailsCamera.class;
		if (controller instanceof DevTempHygro)
			return DetailsTempHygro.class;
		if (controller instanceof DevTemperature)
			return DetailsTemp.class;
		if (controller instanceof DevHygrometry)
			return DetailsHygrometry.class;
		if (controller instanceof DevCO2)
			return DetailsCO2.class;
		if (controller instanceof DevNoise)
			return DetailsNoise.class;
		if (controller instanceof DevPressure)
			return DetailsPressure.class;
		if (controller instanceof DevUV)
			return DetailsUV.class;
		if (controller instanceof DevScene)
			return DetailsScene.class;
		if (controller instanceof DevLock)
			return DetailsLock.class;
		if (controller instanceof DevWind)
			return DetailsWind.class;
		if (controller instanceof DevSmoke)
			return DetailsSmoke.class;
		if (controller instanceof DevDoor)
			return DetailsDoor.class;
		if (controller instanceof DevMotion)
			return DetailsMotion.class;
		if (controller instanceof DevLuminosity)
			return DetailsLuminosity.class;
		if (controller instanceof DevElectricity)
			return DetailsElectricity.class;
		if (controller instanceof DevRain)
			return DetailsRain.class;
		if (controller instanceof DevPlant)
			return DetailsPlant.class;
		if (controller instanceof DevVariables)
			return DetailsVariables.class;
		if (controller instanceof DevMultiSwitch)
			return DetailsMultiSwitch.class;
		if (controller instanceof DevThermostat)
			return DetailsThermostat.class;

		// A device that matches no type above, or a null device, has no detail view.
		return null;
	}
	
	/**
	 * Get a list of the available composite widgets for the new dashboard widget menu
	 * @return list of possible composite widgets
	 */
	public ArrayList<Class<?>> getCompositeDashWidgets() {
		// This list is fixed and does not depend on any device; each call builds a new list.
		ArrayList<Class<?>> res = new ArrayList<Class<?>>();
		
		// The composite widgets are grouped here as global controls first, then sensor and tracker
		// summaries, then in/out widgets.
		res.add(WidgetCompositeSecurityDash.class);
		res.add(WidgetCompositeGlobalSwitchDash.class);
		res.add(WidgetCompositeGlobalDimmerDash.class);
		res.add(WidgetCompositeGlobalShutterDash.class);
		res.add(WidgetCompositeGlobalSceneDash.class);
		res.add(WidgetCompositeGlobalRGBLightDash.class);
		res.add(WidgetCompositeElectricityDash.class);

		res.add(WidgetCompositeSensorDash.class);
		res.add(WidgetCompositeSensorSlideDash.class);
		res.add(WidgetCompositeTrackerDash.class);

		res.add(WidgetCompositeInOutPulseDash.class);
		res.add(WidgetCompositeInOutSwitchDash.class);
		
		return res;
	}

	/**
	 * Get a list of the available generic widgets for the new dashboard widget menu
	 * @return list of possible generic widgets
	 */
	public ArrayList<Class<?>> getGenericDashWidgets() {
		// Each call builds a new list, so the result can reflect the current value of
		// AppParameters.lazyLoadingEnabled.
		ArrayList<Class<?>> res = new ArrayList<Class<?>>();
		
		/*** Generic ***/
		res.add(WidgetGenLabelDash.class);
		res.add(WidgetGenDigitalClockDash.class);
		res.add(WidgetGenAnalogClockDash.class);
		res.add(WidgetGenWebDash.class);
		res.add(WidgetGenLaunchUrlDash.class);
		res.add(WidgetGenLaunchAppDash.class);
		// The speech widget is offered only while AppParameters.lazyLoadingEnabled is true; the
		// flag is read on every call.
		if (AppParameters.lazyLoadingEnabled)
			res.add(WidgetGenSpeechDash.class);
		// The goto widget is added after the conditional speech entry, so its position in the list
		// shifts by one depending on the flag.
		res.add(WidgetGenGotoDash.class);
		
		return res;
	}
	
	/**
	 * Get the layout resource ID for the dashboard widget view associated with a device & layout.
	 * @param device an IHDevice
	 * @param layout an existing layout ID
	 * @return the layout resource ID
	 */
	public int getDashWidgetResourceFromDevice(IHDevice device, int layout) {
		// -1 is the "no layout" sentinel that getDashWidgetFromDevice tests for.
		int res = -1;

		/*** SWITCH ***/
		String className = device.getClass().getSimpleName();
		// This matches on the simple class name string, so only a class named exactly DevSwitch
		// gets a layout. For example, a DevDimmer gives "DevDimmer", the result stays -1, and
		// getDashWidgetFromDevice then logs and returns null. The device must be non-null, because
		// getClass() on null throws NullPointerException.
		if (className.equals("DevSwitch"))
			res = AppResources.LayoutRes.widget_switch_list;

		return res;
	}
	
	/**
	 * Get the dashboard view associated with a IHDevice and layout.
	 * @param device the IHDevice
	 * @param layout the layout ID
	 * @return the dashboard view or null if not found
	 */
	public IHWidget getDashWidgetFromDevice(IHDevice device, int layout) {
		IHWidget widget = null;
		// The resource lookup decides whether anything is inflated. Currently only a DevSwitch
		// produces an id other than -1.
		int resourceId = getDashWidgetResourceFromDevice(device, layout);
		if (resourceId == -1) {
			// When no layout matches, the method logs the device class name and layout, and widget
			// stays null.
			IHUtils.logError(TAG, "Could not find dash widget for device class " + device.getClass().getSimpleName() + " and layout " + layout);
		} else {
			// The inflater comes from the context last stored by getWidgetManager, so that method
			// must have run with a usable context first.
			LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout is inflated with a null root, so it is not attached to any parent. The
			// cast requires the layout's root view to implement IHWidget; otherwise a
			// ClassCastException is thrown.
			widget = (IHWidget) li.inflate(resourceId, null);
			// The device is bound only after inflation, so the returned widget already holds the
			// device it should display.
			widget.setDevice(device);
		}
		return widget;
	}
	
	/**
	 * Get the list widget view associated with a IHDevice.
	 * @param device the IHDevice
	 * @return the list view or null if not found
	 */
	public IHWidget getListWidgetFromDevice(IHDevice device) {
		// The inflater is fetched before the lookup, so it is obtained even when no layout
		// matches.
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		IHWidget widget = null;
		// The chain below is instanceof with the first match winning, so a type must be tested
		// before any of its supertypes. DevDimmer comes before DevSwitch, and DevCameraZiBase
		// before DevCamera, so each gets its own layout instead of its parent's. The device must
		// not be null: a null device matches nothing and the error log's getClass() call then
		// throws NullPointerException.
		int resourceId = -1;

		/*** RGBLight ***/
		if (device instanceof DevRGBLight)
			resourceId = AppResources.LayoutRes.widget_rgblight_list;
		
		/*** PLAYER ***/
		else if (device instanceof DevPlayer)
			resourceId = AppResources.LayoutRes.widget_player_list;
		
		/*** VIRTUALDEVICE ***/
		else if (device instanceof DevVirtual)
			resourceId = AppResources.LayoutRes.widget_virtualdevice_list;

		/*** DIMMER ***/
		else if (device instanceof DevDimmer)
			resourceId = AppResources.LayoutRes.widget_dimmer_list;

		/*** SWITCH ***/
		else if (device instanceof DevSwitch)
			resourceId = AppResources.LayoutRes.widget_switch_list;

		/*** COMBINATION ***/
		else if (device instanceof DevCombination)
			resourceId = AppResources.LayoutRes.widget_combination_list;

		/*** TEMPERATURE ***/
		else if (device instanceof DevTemperature)
			resourceId = AppResources.LayoutRes.widget_temperature_list;

		/*** TANK ***/
		else if (device instanceof DevTank)
			resourceId = AppResources.LayoutRes.widget_tank_list;
		
		/*** TEMPHYGRO ***/
		else if (device instanceof DevTempHygro)
			resourceId = AppResources.LayoutRes.widget_temphygro_list;
		
		/*** CAMERA ZIBASE***/
		else if (device instanceof DevCameraZiBase)
			resourceId = AppResources.LayoutRes.widget_camerazibase_list;
		
		/*** CAMERA ***/
		else if (device instanceof DevCamera)
			resourceId = AppResources.LayoutRes.widget_camera_list;
		
		/*** CAMERA EXTERNAL LINK ***/
		else if (device instanceof DevCameraLink)
			resourceId = AppResources.LayoutRes.widget_cameralink_list;
		
		/*** HYGROMETRY ***/
		else if (device instanceof DevHygrometry)
			resourceId = AppResources.LayoutRes.widget_hygrometry_list;
		
		/*** RAIN ***/
		else if (device instanceof DevRain)
			resourceId = AppResources.LayoutRes.widget_rain_list;
		
		/*** TELEINFO ***/
		else if (device instanceof DevTeleInfo)
			resourceId = AppResources.LayoutRes.widget_teleinfo_list;

		/*** ELECTRICITY ***/
		else if (device instanceof DevElectricity)
			resourceId = AppResources.LayoutRes.widget_electricity_list;

		/*** SCENE ***/
		else if (device instanceof DevScene)
			resourceId = AppResources.LayoutRes.widget_scene_list;
		
		/*** DOOR ***/
		else if (device instanceof DevDoor)
			resourceId = AppResources.LayoutRes.widget_door_list;

		/*** MOTION ***/
		else if (device instanceof DevMotion)
			resourceId = AppResources.LayoutRes.widget_motion_list;

		/*** KAROTZ ***/
		else if (device instanceof DevKarotz)
			resourceId = AppResources.LayoutRes.widget_karotz_list;

		/*** NOISE ***/
		else if (device instanceof DevNoise)
			resourceId = AppResources.LayoutRes.widget_noise_list;

		/*** CO2 ***/
		else if (device instanceof DevCO2)
			resourceId = AppResources.LayoutRes.widget_co2_list;

		/*** PRESSURE ***/
		else if (device instanceof DevPressure)
			resourceId = AppResources.LayoutRes.widget_pressure_list;

		/*** WIND ***/
		else if (device instanceof DevWind)
			resourceId = AppResources.LayoutRes.widget_wind_list;

		/*** ALARMSTATE ***/
		else if (device instanceof DevAlarmState)
			resourceId = AppResources.LayoutRes.widget_alarmstate_list;

		/*** SIREN ***/
		else if (device instanceof DevSiren) {
			// Siren, pilot wire and multiswitch devices all share the multiswitch list layout;
			// only the widget's bound device differs.
			resourceId = AppResources.LayoutRes.widget_multiswitch_list;
		
		/*** PILOTWIRE ***/
		} else if (device instanceof DevPilotWire) {
			// Pilot wire reuses the multiswitch layout, matching the dashboard branch that also
			// offers WidgetMultiSwitchDash for it.
			resourceId = AppResources.LayoutRes.widget_multiswitch_list;

		/*** PLAYLIST ***/
		} else if (device instanceof DevPlaylist) {
			resourceId = AppResources.LayoutRes.widget_playlist_list;

		/*** EVENTS ***/
		} else if (device instanceof DevEvents) {
			resourceId = AppResources.LayoutRes.widget_events_list;

		/*** MULTISWITCH ***/
		} else if (device instanceof DevMultiSwitch) {
			// Multiswitch is tested after siren and pilot wire, so those two reach their own
			// branches first even if they are multiswitch subtypes.
			resourceId = AppResources.LayoutRes.widget_multiswitch_list;

		/*** SHUTTER ***/
		} else if (device instanceof DevShutter) {
			// Shutter uses its own list layout; the dashboard choices for shutters come from
			// getPossibleDashWidgetsForDevice.
			resourceId = AppResources.LayoutRes.widget_shutter_list;
			
		/*** SMOKE ***/
		} else if (device instanceof DevSmoke) {
			resourceId = AppResources.LayoutRes.widget_smoke_list;

		/*** THERMOSTAT ***/
		} else if (device instanceof DevThermostat) {
			resourceId = AppResources.LayoutRes.widget_thermostat_list;

		/*** LUMINOSITY ***/
		} else if (device instanceof DevLuminosity) {
			resourceId = AppResources.LayoutRes.widget_luminosity_list;

		/*** PLANT ***/
		} else if (device instanceof DevPlant) {
			// Plant has a list layout here and a single dashboard widget in
			// getPossibleDashWidgetsForDevice.
			resourceId = AppResources.LayoutRes.widget_plant_list;

		/*** UV ***/
		} else if (device instanceof DevUV) {
			resourceId = AppResources.LayoutRes.widget_uv_list;

		/*** VARIABLES ***/
		} else if (device instanceof DevVariables) {
			resourceId = AppResources.LayoutRes.widget_variables_list;

		/*** GENERIC SENSOR ***/
		} else if (device instanceof DevGenericSensor) {
			// The generic sensor layout is chosen only if none of the more specific sensor
			// branches above matched.
			resourceId = AppResources.LayoutRes.widget_gensensor_list;

		/*** LOCK ***/
		} else if (device instanceof DevLock) {
			resourceId = AppResources.LayoutRes.widget_lock_list;

		/*** COUNTER ***/
		} else if (device instanceof DevCounter) {
			// Counter has one list layout, although four dashboard variants exist for it.
			resourceId = AppResources.LayoutRes.widget_counter_list;

		/*** CO2 ALERT ***/
		} else if (device instanceof DevCO2Alert) {
			resourceId = AppResources.LayoutRes.widget_co2alert_list;
			
		/*** GAS ALERT ***/
		} else if (device instanceof DevGasAlert) {
			resourceId = AppResources.LayoutRes.widget_gasalert_list;
			
		/*** GEN ALERT ***/
		} else if (device instanceof DevGenAlert) {
			resourceId = AppResources.LayoutRes.widget_genalert_list;
			
		/*** FLOOD ***/
		} else if (device instanceof DevFlood) {
			resourceId = AppResources.LayoutRes.widget_flood_list;
			
		/*** INTENSITY ***/
		} else if (device instanceof DevIntensity) {
			resourceId = AppResources.LayoutRes.widget_intensity_list;

		/*** TRACKER ***/
		} else if (device instanceof DevTrackerWeight) {
			// Each tracker type has its own list layout. Weight is tested first here, while the
			// dashboard chain tests calories first; with exact class matching there, the order
			// makes no difference.
			resourceId = AppResources.LayoutRes.widget_trackerweight_list;
		} else if (device instanceof DevTrackerCalories) {
			resourceId = AppResources.LayoutRes.widget_trackercalories_list;
		} else if (device instanceof DevTrackerDistance) {
			resourceId = AppResources.LayoutRes.widget_trackerdistance_list;
		} else if (device instanceof DevTrackerSteps) {
			resourceId = AppResources.LayoutRes.widget_trackersteps_list;
		} else if (device instanceof DevTrackerFloors) {
			resourceId = AppResources.LayoutRes.widget_trackerfloors_list;
			
		/*** Remote ***/
		} else if (device instanceof DevRemoteRocker1) {
			// The remote rocker appears only in this list lookup; it gets no dashboard widget and
			// no smartwatch view.
			resourceId = AppResources.LayoutRes.widget_remoterocker1_list;
				
		}
		
		// An unmatched device is reported with its simple class name and the method returns null,
		// so callers must check the result.
		if (resourceId == -1) {
			IHUtils.logError(TAG, "Could not find widget for device class " + device.getClass().getSimpleName());
		} else {
			// The inflated root view must implement IHWidget for this cast to succeed. The view
			// has no parent because the root is null.
			widget = (IHWidget) li.inflate(resourceId, null);
			// Binding the device here means every non-null result already carries its device.
			widget.setDevice(device);
		}

		// The result is either a new inflated view bound to the device or null; no widget is
		// cached or reused between calls.
		return widget;
	}
}
