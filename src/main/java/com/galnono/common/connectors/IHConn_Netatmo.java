/*
 * Builds and updates the devices of one Netatmo weather station on top of the shared Netatmo base,
 * which holds the token, the fetched device list and the selected station id. getDevices must run
 * before refreshDevicesStatus. getDevices fetches or reuses the station list, picks the station,
 * and registers one device per sensor under unique IDs built from the connector prefix.
 * refreshDevicesStatus later finds those same devices by the same IDs and stores the latest
 * measures in them. The Fahrenheit flag sets both the temperature and the wind units.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.NetatmoConfWizardActivity;
import com.galnono.common.conf.NetatmoPrefsFragment;
import com.galnono.common.connectors.netatmo.NetatmoDevice;
import com.galnono.common.connectors.netatmo.NetatmoMeasureSerie;
import com.galnono.common.connectors.netatmo.NetatmoModule;
import com.galnono.common.devices.DevCO2;
import com.galnono.common.devices.DevNoise;
import com.galnono.common.devices.DevPressure;
import com.galnono.common.devices.DevRain;
import com.galnono.common.devices.DevTempHygro;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.DevWind;
import com.galnono.common.graph.GraphDimension;
import com.galnono.common.groups.IHGroup;

import java.util.List;

public class IHConn_Netatmo extends IHConn_NetatmoBase {

    private static final String TAG = "IH_Conn_Netatmo";
    public static final Class<?> CONN_WIZARD = NetatmoConfWizardActivity.class;
    public static final String CONN_SHORTNAME = "NM";
    public static final String CONN_NAME = "Netatmo Meteo";
    public static final int CONN_DESCRIPTION = AppResources.StringRes.pref_netatmo_description;

    public static int CONN_ICON = AppResources.DrawableRes.system_netatmo;
    public static int CONN_PREFRESOURCE = AppResources.LayoutIds.prefs_netatmo;


    public IHConn_Netatmo(IHMain ihm, String id) {
        super(ihm, id);
        // Set after the base constructor has run, so this is the value the object keeps.
        prefFragmentClass = NetatmoPrefsFragment.class;
    }
    public IHConn_Netatmo(IHMain ihm) {
        this(ihm, null);
    }


    @Override
    public String getName() {
        return CONN_NAME;
    }

    @Override
    public String getShortName() {
        return CONN_SHORTNAME;
    }

    @Override
    public String getDescription() {
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    @Override
    public Bitmap getIconBitmap() {
        Bitmap bitmap = BitmapFactory.decodeResource(mIHm.getContext().getResources(), IHConn_Netatmo.CONN_ICON);
        return bitmap;
    }
    
    @Override
    public Class<?> getWizardClass() {
    	return IHConn_Netatmo.CONN_WIZARD;
    }

    @Override
    public String getScope() {
        return "app_station";
    }

    /* ========================================================================================== */

    @Override
    public void getDevices(boolean forceRefresh) throws ConnectorException {
        // Get all devices
        IHUtils.logInfo(TAG, "Getting devices...");
        // The list is fetched again only when no station has been chosen yet or a refresh is
        // forced; otherwise the list and station from an earlier call are reused. The token is
        // checked first so the request uses a current access token.
        if (ntDevice == null || forceRefresh) {
            checkRefreshToken();

            // Let's request devices infos
            try {
                // Errors here are printed and reported as a ConnectorException, so a previously
                // cached list is never reused silently after a failed fetch.
                ntDevices = getDevicesListAndCache(ntAccessToken, forceRefresh);
            } catch (Exception e) {
                e.printStackTrace();
                throw new ConnectorException(this, "Netatmo : Could not get devices infos");
            }
            // A null result with no exception is treated as the same failure.
            if (ntDevices == null) {
                throw new ConnectorException(this, "Netatmo : Could not get devices infos");
            }

            // There is no break, so if several entries carried the selected id, the last one would
            // win.
            for (NetatmoDevice dev : ntDevices.devices) {
                if (dev._id.equals(ntDeviceId)) {
                    ntDevice = dev;
                }
            }

        }

        // This check also runs when nothing was fetched, so a station that was never matched
        // always ends in this exception.
        if (ntDevice == null) {
            throw new ConnectorException(this, "Netatmo : Could not find device");
        }

        // Create room
        IHGroup room = mIHm.findGroupFromUniqueID(mPrefix + "G_" + ntDeviceId);
        // Devices are created only when the station's group already exists; when it is missing
        // nothing is added and the reload flag keeps its old value.
        if (room != null) {
            // The four main-station sensors use fixed unique IDs (prefix plus DEV_TH, DEV_P,
            // DEV_C, DEV_N), and refreshDevicesStatus looks them up by exactly these strings, so
            // renaming one here breaks the update.
            DevTempHygro th = new DevTempHygro(this, mPrefix + "DEV_TH");
            th.setSystemName(ntDevice.module_name);
            th.setRawId("DEV_TH");
            th.setCustomData("");
            th.addGraphDimension(new GraphDimension(th, 1, 1, true));
            th.addGraphDimension(new GraphDimension(th, 1, 4));
            if (ntFahrenheit) {
                // Only box 1 is relabelled, and the other dimension keeps its default unit.
                th.updateUnitFromBox(1, "°F");
            }
            th.addGroup(room);
            mIHm.addDevice(th);

            DevPressure press = new DevPressure(this, mPrefix + "DEV_P");
            press.setSystemName(ntDevice.module_name);
            press.setRawId("DEV_P");
            press.setCustomData("");
            press.addGraphDimension(new GraphDimension(press, 1, 6));
            press.addGroup(room);
            mIHm.addDevice(press);

            DevCO2 co2 = new DevCO2(this, mPrefix + "DEV_C");
            co2.setSystemName(ntDevice.module_name);
            co2.setRawId("DEV_C");
            co2.setCustomData("");
            co2.addGraphDimension(new GraphDimension(co2, 1, 2));
            co2.addGroup(room);
            mIHm.addDevice(co2);

            DevNoise ns = new DevNoise(this, mPrefix + "DEV_N");
            ns.setSystemName(ntDevice.module_name);
            ns.setRawId("DEV_N");
            ns.setCustomData("");
            ns.addGraphDimension(new GraphDimension(ns, 1, 5));
            ns.addGroup(room);
            mIHm.addDevice(ns);

            // Modules linked to another station are skipped, and any type other than the four
            // handled below gets no device. Module unique IDs include the module id, e.g. prefix +
            // "abc" + "MOD_TH", so two modules of the same type don't collide.
            for (NetatmoModule mod : ntDevices.modules) {
                if (!mod.main_device.equals(ntDeviceId))
                    continue;
                if (mod.type.equals("NAModule1")) {
                    // OUTDOOR MODULE
                    th = new DevTempHygro(this, mPrefix + mod._id + "MOD_TH");
                    th.setSystemName(mod.module_name);
                    th.setRawId("MOD_TH");
                    th.setCustomData(mod._id);
                    th.addGraphDimension(new GraphDimension(th, 1, 1, true));
                    th.addGraphDimension(new GraphDimension(th, 1, 4));
                    if (ntFahrenheit) {
                        th.updateUnitFromBox(1, "°F");
                    }
                    th.addGroup(room);
                    mIHm.addDevice(th);


                } else if (mod.type.equals("NAModule4")) {
                    // INDOOR MODULE
                    th = new DevTempHygro(this, mPrefix + mod._id + "MOD_TH");
                    th.setSystemName(mod.module_name);
                    th.setRawId("MOD_TH");
                    th.setCustomData(mod._id);
                    th.addGraphDimension(new GraphDimension(th, 1, 1, true));
                    th.addGraphDimension(new GraphDimension(th, 1, 4));
                    if (ntFahrenheit) {
                        th.updateUnitFromBox(1, "°F");
                    }
                    th.addGroup(room);
                    mIHm.addDevice(th);

                    DevCO2 dc2 = new DevCO2(this, mPrefix + mod._id + "MOD_C");
                    dc2.setSystemName(mod.module_name);
                    dc2.setRawId("DEV_C");
                    dc2.setCustomData(mod._id);
                    dc2.addGraphDimension(new GraphDimension(dc2, 1, 2));
                    dc2.addGroup(room);
                    mIHm.addDevice(dc2);

                } else if (mod.type.equals("NAModule3")) {
                    // RAIN GAUGE MODULE
                    DevRain rain = new DevRain(this, mPrefix + mod._id + "MOD_R");
                    rain.setSystemName(mod.module_name);
                    rain.setRawId("MOD_R");
                    rain.setCustomData(mod._id);
                    rain.addGraphDimension(new GraphDimension(rain, 1, 7));
                    // Rain always uses mm/h, whatever the Fahrenheit setting.
                    rain.updateUnitFromBox(7, "mm/h");
                    rain.addGroup(room);
                    mIHm.addDevice(rain);

                } else if (mod.type.equals("NAModule2")) {
                    // WIND GAUGE MODULE
                    DevWind wind = new DevWind(this, mPrefix + mod._id + "MOD_W");
                    wind.setSystemName(mod.module_name);
                    wind.setRawId("MOD_W");
                    wind.setCustomData(mod._id);
                    wind.addGraphDimension(new GraphDimension(wind, 1, 9));
                    // The same Fahrenheit flag that switches temperatures also switches wind speed
                    // to mph.
                    if (ntFahrenheit) {
                        wind.updateUnitFromBox(9, "mph");
                    } else {
                        wind.updateUnitFromBox(9, "km/h");
                    }
                    wind.addGroup(room);
                    mIHm.addDevice(wind);
                }
            }

            // Stores how many devices the main object now holds for this connector, and the reload
            // flag is cleared only on this path.
            setLastNbDevices(mIHm.getDevicesFromConnector(this).size());
            mShouldReload = false;
        }
    }
    @Override
    protected void refreshDevicesStatus() throws Exception {
        // The token is refreshed before the first request. The call with a null module id supplies
        // the values written to the main station's devices, and only the first row of the returned
        // series is read.
        checkRefreshToken();
        NetatmoMeasureSerie data_values = getLastMeasures(null);

        // Row indices used below: 0 temperature, 1 humidity, 2 CO2, 3 pressure, 4 noise. Modules
        // also read 5 (instant rain), 6 (wind speed or thermostat set point) and 7 (wind
        // direction).
        List<Double> measures = data_values.value.get(0);
        try {
            DevTempHygro module_th = (DevTempHygro) mIHm.findDeviceFromUniqueID(mPrefix + "DEV_TH");
            module_th.setTempValue(convertTemperature(measures.get(0)));
            module_th.setHygroValue(measures.get(1));
            // The L suffix makes the product a long, so large second counts don't overflow int
            // arithmetic.
            module_th.setLastChanged(data_values.beg_time * 1000L); // UNIX -> Java time (millis)

            DevNoise module_n = (DevNoise) mIHm.findDeviceFromUniqueID(mPrefix + "DEV_N");
            module_n.setValue(measures.get(4));
            module_n.setLastChanged(data_values.beg_time * 1000L);

            DevCO2 module_c = (DevCO2) mIHm.findDeviceFromUniqueID(mPrefix + "DEV_C");
            module_c.setValue(measures.get(2));
            module_c.setLastChanged(data_values.beg_time * 1000L);

            DevPressure module_p = (DevPressure) mIHm.findDeviceFromUniqueID(mPrefix + "DEV_P");
            module_p.setValue(measures.get(3));
            module_p.setLastChanged(data_values.beg_time * 1000L);
        } catch (Exception e) {
            // Any failure here, such as a short row or a device missing from the main object, is
            // logged and rethrown as a plain Exception, so no module measures are read.
            e.printStackTrace();
            IHUtils.logError(TAG, "Error parsing measures");
            throw new java.lang.Exception("Netatmo : Error parsing measures");
        }

        // When the station lists no modules, only the four main devices are updated.
        if (ntDevice.modules == null || ntDevice.modules.size() < 1) {
            return;
        } else {
            for (NetatmoModule mod : ntDevices.modules) {
                if (!mod.main_device.equals(ntDeviceId))
                    continue;

                // Each matching module costs one more measure request, made before the type test,
                // so modules of unhandled types are still queried.
                data_values = getLastMeasures(mod._id);
                measures = data_values.value.get(0);

                try {
                    if (mod.type.equals("NAModule1")) {
                        DevTempHygro dth = (DevTempHygro) mIHm.findDeviceFromUniqueID(mPrefix + mod._id + "MOD_TH");
                        dth.setTempValue(convertTemperature(measures.get(0)));
                        dth.setHygroValue(measures.get(1));
                        dth.setLastChanged(data_values.beg_time * 1000L);
                    } else if (mod.type.equals("NAModule4")) {
                        DevTempHygro dthh = (DevTempHygro) mIHm.findDeviceFromUniqueID(mPrefix + mod._id + "MOD_TH");
                        dthh.setTempValue(convertTemperature(measures.get(0)));
                        dthh.setHygroValue(measures.get(1));
                        dthh.setLastChanged(data_values.beg_time * 1000L);

                        DevCO2 dc2 = (DevCO2) mIHm.findDeviceFromUniqueID(mPrefix + mod._id + "MOD_C");
                        dc2.setValue(measures.get(2));
                        dc2.setLastChanged(data_values.beg_time * 1000L);

                    } else if (mod.type.equals("NAModule3")) {
                        // Accumulated rain comes from a separate request for the one-month sum and
                        // is read from its first row; the instant value still comes from index 5
                        // of the regular measures.
                        List<Double> r_measures = getLastMeasures(mod._id, "sum_rain", "1month").value.get(0);

                        DevRain rain = (DevRain) mIHm.findDeviceFromUniqueID(mPrefix + mod._id + "MOD_R");
                        rain.setInstantRain(measures.get(5));
                        rain.setAccuRain(r_measures.get(0));
                        rain.setLastChanged(data_values.beg_time * 1000L); // UNIX -> Java time (millis)

                    } else if (mod.type.equals("NAModule2")) {
                        DevWind wind = (DevWind) mIHm.findDeviceFromUniqueID(mPrefix + mod._id + "MOD_W");
                        // Wind is the only sensor here whose last-changed time is not updated.
                        wind.setValue( convertSpeed(measures.get(6)) );
                        wind.setDirection(measures.get(7));

                    } else if (mod.type.equals("NATherm1")) {
                        DevThermostat therm = (DevThermostat) mIHm.findDeviceFromUniqueID(mPrefix + mod._id + "MOD_T");
                        // Thermostat values go through the same temperature conversion as the
                        // others, and index 6 holds the set point here.
                        therm.setCurTemp(convertTemperature(measures.get(0)));
                        therm.setSetPoint(convertTemperature(measures.get(6)));
                        therm.setLastChanged(data_values.beg_time * 1000L);
                    }
                } catch (Exception e) {
                    // A failure in any module stops the loop, so later modules keep their previous
                    // values.
                    e.printStackTrace();
                    IHUtils.logError(TAG, "Error parsing module measures");
                    throw new java.lang.Exception("Netatmo : Error parsing module measures");
                }
            }
        }
    }
}
