/*
 * Dashboard gauge for an electricity device. The gauge hand turns between -90 and +90 degrees to
 * show current power within a configurable minimum and maximum. TeleInfo devices show their meter
 * reading instead of current power. setupWidget loads the bounds from the saved widget parameters
 * and then runs updateWidget, which drives setValue and the numeric label. The configuration menu
 * adds a min/max dialog that applies the new bounds, redraws the tile and saves them back into the
 * dashboard definition. Without a device, the tile shows a fixed demo reading of 1250 W.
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
import com.galnono.common.devices.DevElectricity;
import com.galnono.common.devices.DevTeleInfo;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;

import java.util.List;

/**
 * Electricity dashboard widget.
 *
 */
public class WidgetElectricityDash extends IHDashSensorWidget {

    /* Generic static widget attributes */
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_electricity_dash;

    /* Widget description */
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_electricity_dash_desc;

    /* Widget parameters */
    protected static final String PARAM_MINVALUE = "min";
    /**
     * Keys under which the bounds are stored as text in the widget's parameter map and in the
     * dashboard definition.
     */
    protected static final String PARAM_MAXVALUE = "max";

    protected boolean valueToUse = false;
    /**
     * Set for as long as a hand rotation is running, so that a new value arriving mid-animation
     * does not start a second rotation.
     */
    private boolean handAnimating = false;
    /**
     * Angle the hand was last sent to; each new rotation starts from here so the hand moves on
     * from where it stopped.
     */
    private float currentAngle = 0;
    /**
     * Default gauge range is 0..5000. Widget params or the min/max dialog can replace it. The
     * angle divides by boundMax - boundMin; equal bounds leave the hand at -90.
     */
    private Double boundMin = 0d, boundMax = 5000d;
    private ImageView ivHand;

    public WidgetElectricityDash(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

    protected void setValue(Double newVal) {
        // The hand view is looked up on every call. When it is missing, the rotation is skipped
        // and currentAngle is not moved.
        ivHand = (ImageView) findViewById(AppResources.IdRes.img_hand);
        boolean animate = true;
        // A missing reading is drawn as 0, which puts the hand at the minimum under the default
        // bounds.
        if (newVal == null) {
            newVal = 0d;
        }
        if (mDevice instanceof DevTeleInfo) {
            // On TeleInfo, taking meter's value as the value to show
            DevTeleInfo idev = (DevTeleInfo) mDevice;
            newVal = Double.valueOf(idev.getMeter());
        }

        // Negative power is drawn by its size. For example, -300 is placed like 300.
        if (newVal < 0) {
            newVal = Math.abs(newVal);
        }
        // Clamping keeps the angle within -90..90 degrees. With the default 0..5000, 7000 is drawn
        // as 5000 (+90).
        if (newVal < boundMin) {
            newVal = boundMin;
        }
        if (newVal > boundMax) {
            newVal = boundMax;
        }
        // Map the value range onto a -90..90 degree hand angle
        float newAngle = (boundMax.doubleValue() == boundMin.doubleValue()) ? -90f
                : (float) (180*(newVal - boundMin) / (boundMax - boundMin)) - 90;
        // While a rotation is running the new value is dropped, not queued, and currentAngle keeps
        // the old target. The next update after the animation ends corrects the hand.
        if (handAnimating) {
            animate = false;
        }
        if (animate) {
            // The pivot is the horizontal centre at 83.3% of the height, the point the hand image
            // turns around. For example, 1250 under 0..5000 gives 180*0.25-90 = -45 degrees.
            RotateAnimation rotateAnim = new RotateAnimation(currentAngle, newAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.833f);
            rotateAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            rotateAnim.setDuration(900);
            rotateAnim.setFillEnabled(true);
            // Fill-after keeps the hand at its end angle once the 900 ms animation finishes,
            // instead of snapping back to the layout position.
            rotateAnim.setFillAfter(true);
            rotateAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    handAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    handAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            if (ivHand != null) {
                ivHand.startAnimation(rotateAnim);
                currentAngle = newAngle;
            }
        }
    }

    @Override
    public void updateWidget() {
        if (this.isInEditMode()) {
            // Don't do anything when we're in edit mode
            return;
        }
        TextView elecValue = (TextView) findViewById(AppResources.IdRes.elec_value);
        if (mDevice != null) {
            DevElectricity cDev = (DevElectricity) mDevice;
            Double toValue = cDev.getCurPower();
            if (toValue != null) {
                setValue(toValue);
                // The label shows only the integer part, so 1234.7 reads "1234" followed by the
                // device's unit.
                elecValue.setText(
                        String.valueOf(toValue.intValue())
                                + " " + cDev.getUnit(3).getValue());
            }
            else {
                elecValue.setText("??");
            }
        }
        else {
            // With no device, as in demo or preview, a fixed 1250 W is shown, which places the
            // hand at -45 degrees on the default 0..5000 scale.
            Double demoVal = 1250d;
            setValue(demoVal);
            if (elecValue != null) {
                elecValue.setText(
                        String.valueOf(demoVal.intValue())
                                + " W");
            }

        }
        updateUIElements();
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        // Widget min / max setup
        if (mParams != null && ! isDemoMode) {
            // Each bound is parsed on its own. An unparsable value is logged and ignored, so that
            // bound keeps its default or earlier value. Demo tiles always keep 0..5000.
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
        // updateWidget runs after the bounds are set, so the first drawing already uses the saved
        // range.
        updateWidget();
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
        List<DialogItem> menuItems = super.getConfigurationMenuItems();
        // TeleInfo tiles get no min/max entry.
        if (mDevice != null && !(mDevice instanceof DevTeleInfo)) {
            menuItems.add(new IconItem() {

                @Override
                public String getName(Context context) {
                    return context.getString(AppResources.StringRes.menu_minmax);
                }

                @Override
                public boolean onClick(IHDevActivity caller, View widgetContentView) {
                    final DashboardActivity act = (DashboardActivity) caller;
                    // The dialog starts from the bounds currently in effect.
                    final MinMaxDialog menu = new MinMaxDialog(caller, boundMin, boundMax);
                    menu.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) dialogInterface;
                            TextView txtMin = (TextView) dialog.findViewById(AppResources.IdRes.value_min);
                            TextView txtMax = (TextView) dialog.findViewById(AppResources.IdRes.value_max);

                            // Both values are parsed before either is applied, so bad input
                            // changes and saves nothing. Bounds are stored as typed text, and
                            // setupWidget parses them again. The dialog closes either way.
                            try {
                                Double newMin = Double.parseDouble(txtMin.getText().toString());
                                Double newMax = Double.parseDouble(txtMax.getText().toString());
                                setBoundMin(newMin);
                                setBoundMax(newMax);
                                updateWidget();

                                // Only the matching widget definition is updated. If none is
                                // found, the new bounds hold on screen but the saved params stay
                                // as before, although all pages are still saved.
                                DashWidgetDef def = act.findWidgetDefById(WidgetElectricityDash.this.id);
                                if (def != null) {
                                    def.params.put(PARAM_MINVALUE, txtMin.getText().toString());
                                    def.params.put(PARAM_MAXVALUE, txtMax.getText().toString());
                                }
                                act.saveAllPages();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialogInterface.dismiss();
                        }
                    });
                    menu.show();

                    return true;
                }

                @Override
                public int getIconResource() {
                    return AppResources.DrawableRes.ic_perm_data_setting_black_48dp;
                }
            });
        }

        return menuItems;
    }

    @Override
    public boolean isIconCustomizable() {
        // The gauge has no swappable icon, so the default-icon hook below has nothing to do.
        return false;
    }

    @Override
    public void changeIconDefault() {

    }

    @Override
    public boolean validateDevice(IHDevice dev) {
        return (dev instanceof DevElectricity);
    }
}
