/*
 * Shows a dialog for one teleinfo device. It displays current power with an animated needle, the
 * current fare, two counters chosen by tariff, and instantaneous, maximum and subscribed current.
 * onCreate inflates the layout, keeps the text views, takes the needle range from the device,
 * fills the values and observes the device. Device notifications reach updateValues through a
 * Handler, and onDismiss removes the observer. A More button opens a details dialog for the same
 * device. Each text falls back to "N/A" when its value is null, and a null device leaves the texts
 * unfilled.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.BaseDialog;
import com.galnono.common.devices.DevTeleInfo;
import com.galnono.common.persist.AnalyticsTracker;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * Dialog for teleinfo devices.
 */
public class TeleInfoDialog extends BaseDialog implements OnDismissListener, Observer {

    private static final String TAG = "IH_TeleInfotDialog";

    private TextView tvElecValue;
    private TextView tvCurrentFare;
    private TextView tvHCCounter;
    private TextView tvHPCounter;
    private TextView tvIInst;
    private TextView tvIMax;
    private TextView tvISousc;
    private ImageView ivHand;

    /**
     * Used only to open the details dialog from the More button.
     */
    private ICustomDetailsHandler widget = null;
    private DevTeleInfo device = null;

    /**
     * Needle range used by setMeterValue. These defaults stay in force only when the device is
     * null; otherwise onCreate replaces them with the device's meter bounds.
     */
    private Double boundMin = 0.0;
    private Double boundMax = 5000.0;
    /**
     * Angle in degrees the needle was last sent to, used as the start of the next rotation. The
     * range runs from -90 at the lower bound to +90 at the upper bound, so the starting value of 0
     * is mid-range.
     */
    private float currentAngle = 0;
    /**
     * True while a rotation runs; setMeterValue ignores new values until the rotation ends.
     */
    private boolean handAnimating = false;

    /**
     * Relays device notifications to the dialog on the Looper of the thread that built it. A
     * dialog that has been collected drops late messages.
     */
    private static class DlgUpdateHandler extends Handler {
        private final WeakReference<TeleInfoDialog> mDlg;

        DlgUpdateHandler(TeleInfoDialog dlg) {
            mDlg = new WeakReference<>(dlg);
        }

        @Override public void handleMessage(Message msg) {
            TeleInfoDialog dlg = mDlg.get();
            if(dlg != null)
                dlg.handleMessage(msg);
        }
    }
    private DlgUpdateHandler mUpdateHandler;

    /**
     * Constructor.
     *
     * @param activity     IHDevActivity source
     * @param widget       Widget that has desired data.
     * @param device       Teleinfo device.
     */
    public TeleInfoDialog(IHDevActivity activity, ICustomDetailsHandler widget,
                          DevTeleInfo device) {
        super(activity);
        this.widget = widget;
        this.device = device;
        mUpdateHandler = new DlgUpdateHandler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Prepare the dialog
        setIcon(R.drawable.sensor_current);
        // This dialog can be closed with Back or an outside tap. Every dismissal goes through
        // onDismiss, which unregisters the observer.
        setCancelable(true);
        if(device != null)
            setTitle(device.getName());
        setButton(BUTTON_NEGATIVE, activity.getResources().getString(R.string.menu_close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        setOnDismissListener(this);

        // Opens a details dialog for the same device on top of this one and records the visit with
        // the analytics tracker.
        setButton(BUTTON_NEUTRAL, activity.getResources().getString(R.string.menu_more), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DetailsDialog dialogDetails = new DeviceDetailsDialog(activity, widget, device);
                AnalyticsTracker.getInstance().trackDeviceDetails(device);
                dialogDetails.show();
            }
        });
        this.setOnDismissListener(this);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView sv = (ScrollView) inflater.inflate(R.layout.dialog_teleinfo, null);
        int px10 = (int) IHUtils.dpToPxByDensity(10, getContext());
        setView(sv, px10, px10, px10, 0);

        super.onCreate(savedInstanceState);

        tvElecValue = (TextView) sv.findViewById(R.id.elec_value);
        tvCurrentFare = (TextView) sv.findViewById(R.id.currentfare);
        tvHCCounter = (TextView) sv.findViewById(R.id.hccounter);
        tvHPCounter = (TextView) sv.findViewById(R.id.hpcounter);
        tvIInst = (TextView) sv.findViewById(R.id.iinst);
        tvIMax = (TextView) sv.findViewById(R.id.imax);
        tvISousc = (TextView) sv.findViewById(R.id.isousc);

        if(device != null) {
            // Both bounds are widened to double so that setMeterValue clamps and scales in
            // floating point.
            boundMin = (double) device.getMeterMin();
            boundMax = (double) device.getMeterMax();
        }

        // The first fill happens before the observer is registered; later fills come only from
        // device notifications.
        this.updateValues();

        // Observers
        if(device != null) {
            this.device.addObserver(this);
        }
    }

    /**
     * Update values on dialog.
     */
    private void updateValues() {
        // With no device there is nothing to read, so the texts keep whatever the layout holds.
        if (this.device == null)
            return;
        // Main values.
        if(device.getCurPower() != null) {
            // Power is shown as a truncated whole number followed by a unit. The needle is driven
            // by getMeter, which is a separate value.
            tvElecValue.setText(String.valueOf(device.getCurPower().intValue()) + " " + device.getUnit(3).getValue());
            setMeterValue((double) device.getMeter());
        } else
            tvElecValue.setText("N/A");
        if(device.getPTEC() != null) {
            tvCurrentFare.setText(device.getPTEC());
        } else
            tvCurrentFare.setText("N/A");

        // Counters default to HCHP and HCHC. Only when OPTARIF starts with "BBR" does the PTEC
        // suffix select another pair: for example, a PTEC ending in "JR" selects BBRHPJR and
        // BBRHCJR. Any other suffix, or a null PTEC, keeps the defaults.
        String hpData = device.getHCHP();
        String hcData = device.getHCHC();
        String idx = device.getOPTARIF();

        if(idx != null) {
            if(idx.startsWith("BBR")) {
                if(device.getPTEC() != null && device.getPTEC().endsWith("JB")){
                    hpData = device.getBBRHPJB();
                    hcData = device.getBBRHCJB();
                }
                else if(device.getPTEC() != null && device.getPTEC().endsWith("JR")) {
                    hpData = device.getBBRHPJR();
                    hcData = device.getBBRHCJR();
                }
                else if(device.getPTEC() != null && device.getPTEC().endsWith("JW")) {
                    hpData = device.getBBRHPJW();
                    hcData = device.getBBRHCJW();
                }
            }
        }

        if(hcData != null) {
            tvHCCounter.setText(hcData + " " + device.getUnit(12).getValue());
        } else
            tvHCCounter.setText("N/A");
        if(hpData != null) {
            tvHPCounter.setText(hpData+ " " + device.getUnit(12).getValue());
        } else
            tvHPCounter.setText("N/A");

        if(device.getIINST() != null) {
            // An IINST of "0" together with a non-zero IINST1 is read as three-phase, and the sum
            // of the three phases is shown; for example, "5", "3" and "4" give 12. If one phase
            // fails to parse, the phases added before it are kept and the error is logged.
            if(device.getIINST().equals("0") && device.getIINST1() != null && !device.getIINST1().equals("0")) {
                Integer value = 0;
                try {
                    value += Integer.parseInt(device.getIINST1());
                    value += Integer.parseInt(device.getIINST3());
                    value += Integer.parseInt(device.getIINST2());
                } catch (Exception e) {
                    IHUtils.logErrorWithThrowable(TAG, "Could not read triphase IINST values", e);
                }

                tvIInst.setText(value.toString() + " " + device.getUnit(19).getValue());
            } else {
                tvIInst.setText(device.getIINST() + " " + device.getUnit(19).getValue());
            }
        } else
            tvIInst.setText("N/A");

        if(device.getIMAX() != null) {
            tvIMax.setText( device.getIMAX() + " " + device.getUnit(19).getValue());
        } else
            tvIMax.setText("N/A");

        if(device.getISOUSC() != null) {
            tvISousc.setText(device.getISOUSC() + " " + device.getUnit(19).getValue());
        } else
            tvISousc.setText("N/A");

    }

    /**
     * Handle message
     */
    protected void handleMessage(Message paramMessage) {
        IHUtils.logWarning(TAG, "Device Triggered Updating values");
        this.updateValues();
    }

    @Override
    public void update(Observable observable, Object data) {
        Message msg = new Message();
        mUpdateHandler.sendMessage(msg);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if(device != null) {
            device.deleteObserver(this);
        }
    }

    /**
     * Modify hand position according to value.
     *
     * @param v New value, clamped between the meter bounds.
     */
    private void setMeterValue(Double v) {
        // The hand view is looked up on each call. If it is absent, nothing is animated and
        // currentAngle keeps its previous value.
        ivHand = (ImageView) findViewById(R.id.img_hand);

        // Get values between boundmin / boundmax.
        double val = v;
        // Values outside the bounds are pinned to them, so the needle never rotates past either
        // end.
        if (val < boundMin) {
            val = boundMin;
        }
        if (val > boundMax) {
            val = boundMax;
        }

        // Get angle from position between bounds.
        float angle = (float) ((val - boundMin) * 180 / (boundMax - boundMin)) - 90;

        // A value that arrives during a rotation is dropped, not queued, so the needle shows it
        // only after a later update.
        if(!handAnimating) {
            // The hand pivots at half its width and 0.833 of its height.
            RotateAnimation animation =
                    new RotateAnimation(currentAngle , angle,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.833f);

            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setDuration(900);
            animation.setFillEnabled(true);
            // Fill-after keeps the hand at the end angle once the animation stops, instead of
            // returning it to its layout position.
            animation.setFillAfter(true);
            animation.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The flag is raised in the start callback rather than at startAnimation, so
                    // it blocks only rotations requested after the animation has begun.
                    handAnimating = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    handAnimating = false;
                }
            });

            if(ivHand != null) {
                ivHand.startAnimation(animation);
                // Recorded when the animation is started, so the next rotation begins from this
                // target even if the current one is still running.
                currentAngle = angle;
            }
        }
    }
}
