/*
 * Detail screen for a dimmer, built on the switch detail view, with three ways to change the dim
 * level. The plus and minus buttons step it by 10 within 0 to 100. The move button turns on motion
 * dimming, in which the watch accelerometer's Y axis is mapped onto the dim level. startView
 * registers the accelerometer listener once, and stopView unregisters it and leaves motion mode.
 * While motion mode is on, the next click of any kind only ends it.
 */
package com.galnono.common.smartwatch.detailviews;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.smartwatch.IHListControl;
import com.sonyericsson.extras.liveware.extension.util.sensor.AccessorySensor;
import com.sonyericsson.extras.liveware.extension.util.sensor.AccessorySensorEvent;
import com.sonyericsson.extras.liveware.extension.util.sensor.AccessorySensorEventListener;
import com.sonyericsson.extras.liveware.extension.util.sensor.AccessorySensorException;
import com.sonyericsson.extras.liveware.extension.util.sensor.AccessorySensorManager;

public class DetailsDimmer extends DetailsSwitch {
    
    public DetailsDimmer(IHDevice device, IHListControl listView) {
        super(device, listView);
    }

    /* Simple sensor status display for Dimmers...
     * Contains an interface to change the status. */
    private static final String TAG = "IH_DetailsDimmer";
    
    /**
     * Created and registered lazily in startView and set back to null in stopView, so the next
     * startView registers a fresh listener.
     */
    private AccessorySensor mAccelerometer = null;
    /**
     * Y reading that last changed the dim level; later readings that differ from it by less than 1
     * are ignored. It starts at 0 and is not reset by stopView.
     */
    private float lastYValue = 0;
    /**
     * The listener stays registered while this is false and simply drops events, so this flag
     * alone decides whether tilting changes the dimmer.
     */
    private boolean isMotionDimming = false;
    private final AccessorySensorEventListener mSensorListener = new AccessorySensorEventListener() {
        @Override
        public void onSensorEvent(AccessorySensorEvent sensorEvent) {
            // Events arrive whether or not motion dimming is on, so the flag is checked on every
            // event.
            if (sensorEvent != null && isMotionDimming) {
                float[] values = sensorEvent.getSensorValues();
                float x = values[0];
                float y = values[1];
                float z = values[2];

                IHUtils.logDebug(TAG, "X = " + String.format("%.1f", x) + "/ Y = " + String.format("%.1f", y) + "/ Z = " + String.format("%.1f", z));
                
                // We limit acceptable values.
                if(y > 8)
                    y = 10;
                if(y < -8)
                    y = -10;

                // Y was clamped just above: any reading beyond 8 or -8 becomes 10 or -10, so full
                // tilt reaches the ends of the range. Readings within 1 of the last applied value
                // are skipped to avoid flooding the dimmer with updates.
                if (Math.abs(y-lastYValue) >= 1) {
                    lastYValue = y;
                    IHUtils.logWarning(TAG, "Sensor Y : " + String.format("%.1f", y));
                    // Maps Y from -10..10 onto 0..100. For example, y = 2.3 gives 12.3, times 5 is
                    // 61.5, which rounds to 62; y = -9 is clamped to -10, giving 0.
                    float fDimmerVal = y + 10;
                    Integer dimmerVal = Math.round(fDimmerVal * 5);

                    ((DevDimmer)mDevice).setDimValueFromUI(dimmerVal);

                    // Redraws the screen so the percentage text follows the tilt.
                    updateView();
                }
            }
        }
    };

    @Override
    public void startView() {
        super.startView();

        // The null check keeps repeated startView calls from registering a second listener.
        if(mAccelerometer == null) {
            AccessorySensorManager manager;
            manager = new AccessorySensorManager(mExtension.getCtx(), mExtension.getHostAppPackageName());
            mAccelerometer = manager.getSensor("Accelerometer");

            try {
                // A registration failure is only logged, and mAccelerometer stays non-null, so the
                // next attempt happens only after stopView clears it.
                mAccelerometer.registerInterruptListener(mSensorListener);
            } catch (AccessorySensorException e) {
                IHUtils.logWarning(TAG, "Failed to register listener");
            }
        }
    }

    @Override
    public void stopView() {
        if(mAccelerometer != null) {
            mAccelerometer.unregisterListener();
            mAccelerometer = null;
        }

        isMotionDimming = false;

        // Sets the same screen state that a click applies when leaving motion dimming.
        mExtension.ihSetScreenState(3);
    }

    @Override
    public boolean onObjectClick(int layoutReference, int position) {
        boolean ret = true;
        DevDimmer dimmer = (DevDimmer)mDevice;

        // This branch is tested first, so while motion dimming any button, including plus or
        // minus, only stops it and changes no value.
        if (isMotionDimming) {
            isMotionDimming = false;
            mExtension.vibrateWatch();
            mExtension.ihSetScreenState(3);
        } else if (layoutReference == AppResources.IdRes.butPlus || layoutReference == AppResources.IdRes.butMinus) {
            mExtension.vibrateWatch();
            int incr = (layoutReference == AppResources.IdRes.butPlus) ? 10 : - 10;
            // A null dim level counts as 0. For example, null with minus gives -10, which is
            // clamped to 0; 95 with plus gives 105, which is clamped to 100.
            Integer oldValue = Integer.valueOf(dimmer.getDimValue() == null ? 0 : dimmer.getDimValue().intValue());
            Integer newValue = oldValue + incr;
            if (newValue < 0) newValue = 0;
            if (newValue > 100) newValue = 100;
            dimmer.setDimValueFromUI(newValue);
            
            AnalyticsTracker.getInstance().trackSmartwatchDeviceAction(mDevice);
            updateView();
        } else if (layoutReference == AppResources.IdRes.butMove && !isMotionDimming) {
            mExtension.vibrateWatch();
            isMotionDimming = true;
            // Screen state 2 is used only while motion dimming; both exits from that mode set 3.
            mExtension.ihSetScreenState(2);
        } else {
            // Any other id goes to the inherited switch handling, which supplies the return value.
            ret = super.onObjectClick(layoutReference, position);
        }
        
        return ret;
    }
    
    @Override
    public int getLayoutId() {
        return AppResources.LayoutRes.smartwatch2_details_dimmer;
    }

    @Override
    protected String getCurValueText() {
        DevDimmer dimmer = (DevDimmer)mDevice;
        // A dimmer with no known level shows as "0 %".
        Integer dimLevel = (dimmer.getDimValue() == null ? 0 : dimmer.getDimValue());
        return dimLevel.toString() + " %";
    }
}
