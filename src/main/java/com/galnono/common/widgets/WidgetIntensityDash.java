/*
 * Draws a dashboard gauge for an electric-current device: a hand image rotates over a half circle
 * between a minimum and a maximum bound, and a text shows the reading to one decimal place.
 * setupWidget reads the bounds from the widget's stored params, then calls updateWidget, which
 * passes each reading to setValue to animate the hand. The configuration menu adds a dialog for
 * editing the bounds. The dialog applies the new bounds at once and writes them back under the
 * same "min" and "max" keys that setupWidget reads, so they survive a reload. With no device
 * attached, the gauge shows a fixed sample value.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.AppResources;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.DevIntensity;
import com.galnono.common.devices.DevTeleInfo;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;

import java.util.List;

public class WidgetIntensityDash extends IHDashSensorWidget {
    protected boolean valueToUse = false;
    private boolean handAnimating = false;
    /**
     * This is the angle where the last started animation ends, in degrees. The next animation
     * starts from it so the hand does not jump back to zero.
     */
    private float currentAngle = 0;
    private ImageView ivHand;
    /**
     * These default bounds are used until setupWidget or the min/max dialog replaces them. Setting
     * min above max is not rejected here.
     */
    private Double boundMin = 0d, boundMax = 50d;
    
    protected static final String PARAM_MINVALUE = "min";
    protected static final String PARAM_MAXVALUE = "max";

    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_intensity_dash;

    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_electricity_dash_desc;

    public WidgetIntensityDash(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void setValue(Double newValue) {
        ivHand = (ImageView) findViewById(AppResources.IdRes.img_hand);

        // A null reading is treated as 0, then clamped, so out-of-range values pin the hand at an
        // end stop.
        Double tempVal = (newValue == null) ? 0 : newValue;
        if (tempVal < boundMin) tempVal = boundMin;
        if (tempVal > boundMax) tempVal = boundMax;

        // Compute angle to rotate
        float dest = (boundMax.doubleValue() == boundMin.doubleValue()) ? -90f
                : (float) (((tempVal - boundMin) * 180f) / (boundMax-boundMin)) - 90;

        // The angle computed above maps min to -90 and max to +90. Example: with bounds 0..50 and
        // a value of 20, the angle is 20*180/50 - 90 = -18. Equal bounds give -90 instead of
        // dividing by zero. While an animation is running, a new value is dropped, and
        // currentAngle keeps the old target.
        if(!handAnimating) {
            // Create new rotation
            RotateAnimation ra = new RotateAnimation(
                    currentAngle,
                    dest,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.833f
            );

            // The rotation built above pivots at the horizontal centre and 83.3% down the hand
            // image, and runs 900 ms with easing at both ends.
            ra.setInterpolator(new AccelerateDecelerateInterpolator());
            ra.setDuration(900); // ms animation
            ra.setFillEnabled(true);
            // Fill-after keeps the hand drawn at the final angle once the animation ends. Without
            // it the hand would snap back to its unrotated position.
            ra.setFillAfter(true);
            ra.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The flag is set only when the animation actually starts, not when
                    // startAnimation is called.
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
                ivHand.startAnimation(ra);
                // The angle is recorded only when the animation was really started on an existing
                // hand view.
                currentAngle = dest;
            }
        }
    }

    @Override
    public boolean isIconCustomizable() {
        return false;
    }
    
    @Override
    public void updateWidget() {
        // This skips all device access when the view is drawn in the layout editor.
        if(!isInEditMode()) {
            TextView tvVal = (TextView) findViewById(AppResources.IdRes.elec_value);
            Double power = null;

            if (mDevice != null) {
                DevIntensity theDevice = (DevIntensity) mDevice;
                power = theDevice.getCurIntensity();
                if (power != null) {
                    setValue(power);
                    tvVal.setText(String.format("%.1f", power) + " " + theDevice.getUnit(19).getValue());
                } else {
                    // With no reading, the hand is not moved and keeps its last angle.
                    tvVal.setText("??");
                }
            } else {
                // Without a device, the fixed sample of 20 is shown as "20 A", and the hand sits
                // at -18 degrees with the default 0..50 bounds.
                power = 20d;
                setValue(power);
                if (tvVal != null) tvVal.setText(String.valueOf(power.intValue()) + " A");
            }

            updateUIElements(); // Last update date

        }
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
        // A missing or unparsable param leaves that bound at its previous value (by default 0 or
        // 50). Demo mode always keeps the defaults.
        if(mParams != null && !isDemoMode) {
            if (mParams.get(PARAM_MINVALUE) != null) {
                try {
                    setBoundMin(Double.parseDouble(mParams.get(PARAM_MINVALUE)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (mParams.get(PARAM_MAXVALUE) != null) {
                try {
                    setBoundMax(Double.parseDouble(mParams.get(PARAM_MAXVALUE)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The refresh runs after the bounds are loaded, so the first hand angle already uses them.
        updateWidget();
    }

    @Override
    public boolean validateDevice(IHDevice newDev) {
        return (newDev instanceof DevIntensity);
    }

    @Override
    public void changeIconDefault() {
        // Not used
    }

    public Double getBoundMin() {
        return boundMin;
    }

    public void setBoundMin(Double boundMin) {
        this.boundMin = boundMin;
    }

    public Double getBoundMax() {
        return boundMax;
    }

    public void setBoundMax(Double boundMax) {
        this.boundMax = boundMax;
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        List<DialogItem> items = super.getConfigurationMenuItems();
        // The bounds item is offered only for a bound device that is not a DevTeleInfo.
        if(mDevice != null && !(mDevice instanceof DevTeleInfo)) {
            items.add(new IconItem() {
                @Override
                public String getName(Context context) {
                    return context.getString(AppResources.StringRes.menu_minmax);
                }

                @Override
                public boolean onClick(IHDevActivity activity, View v) {
                    final DashboardActivity act = (DashboardActivity) activity;
                    // The dialog is constructed with the current bounds. The OK handler reads the
                    // two fields by id from the shown dialog.
                    final MinMaxDialog dialog = new MinMaxDialog(activity, boundMin, boundMax);

                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final android.support.v7.app.AlertDialog thedialog = (android.support.v7.app.AlertDialog) dialog;
                            final TextView minval = (TextView) thedialog.findViewById(AppResources.IdRes.value_min);
                            final TextView maxval = (TextView) thedialog.findViewById(AppResources.IdRes.value_max);
                            // Both values are parsed before either is applied, so a bad entry in
                            // either field leaves both bounds and the saved params unchanged.
                            try {
                                Double newMin = Double.parseDouble(minval.getText().toString());
                                Double newMax = Double.parseDouble(maxval.getText().toString());
                                setBoundMin(newMin);
                                setBoundMax(newMax);
                                updateWidget();

                                // Save into widget def
                                DashWidgetDef dwd = act.findWidgetDefById(id);
                                // The raw field text is stored rather than the parsed doubles, and
                                // setupWidget parses it again on the next load.
                                if(dwd != null) {
                                    dwd.params.put(PARAM_MINVALUE, minval.getText().toString());
                                    dwd.params.put(PARAM_MAXVALUE, maxval.getText().toString());
                                }
                                // Saving all pages persists the updated widget definition.
                                act.saveAllPages();
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                            // The dialog closes whether or not the input parsed.
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    return true;
                }

                @Override
                public int getIconResource() {
                    return AppResources.DrawableRes.ic_perm_data_setting_black_48dp;
                }
            });
        }
        return items;
    }
}
