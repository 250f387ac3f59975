/*
 * Drives a pilot-wire heater through a dimmer device by mapping its dim level to six heating
 * orders and back. setupWidget builds mActions, which maps order codes to localized labels.
 * updateWidget and the popup both read that map, and updateWidget leaves the button label alone
 * while the map is null. The button shows the label for the current dim level. A tap, after any
 * needed confirmation, opens a dialog that lists the orders, and picking one sends a matching dim
 * level to the device.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.IHUtils;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Each order code starts with a digit so that sorting the codes gives the dialog a fixed
 * top-to-bottom order; the rest of each code is only compared for equality.
 */
public class WidgetQubinoPilotWireDash extends WidgetMultiSwitchDash implements ICustomizableIcon {
    public static int WIDGET_LAYOUTRESOURCE = LayoutRes.widget_qubinopilot_dash;
    public static int WIDGET_DESCRIPTION = StringRes.widget_qubinopilot_dash_desc;

    private static final String PILOT_COMFORT = "0COMFORT";
    private static final String PILOT_COMFORT1 = "1COMFORT-1";
    private static final String PILOT_COMFORT2 = "2COMFORT-2";
    private static final String PILOT_ECO = "3ECO";
    private static final String PILOT_NOFREEZE = "4NOFREEZE";
    private static final String PILOT_OFF = "5OFF";

    /**
     * Keys are the PILOT_ codes. HashMap iteration order is not defined, which is why
     * showMultiValuePopup sorts the keys before building the list.
     */
    HashMap<String, String> mActions;

    public WidgetQubinoPilotWireDash(Context context) {
        this(context, null);
    }

    public WidgetQubinoPilotWireDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void showButtonPopup() {
        // For any device that is not a dimmer, the tap does nothing.
        if (validateDevice(mDevice)) {
            askConfirmationIfNeeded(new IDashAction() {
                @Override
                public void performAction() {
                    showMultiValuePopup(getContext());
                }

                @Override
                public void cancelAction() {
                }
            });
        }
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        mActions = new HashMap<>();
        mActions.put(PILOT_COMFORT, getContext().getString(StringRes.pilotwire_comfort));
        mActions.put(PILOT_COMFORT1, getContext().getString(StringRes.pilotwire_comfort1));
        mActions.put(PILOT_COMFORT2, getContext().getString(StringRes.pilotwire_comfort2));
        mActions.put(PILOT_ECO, getContext().getString(StringRes.pilotwire_eco));
        mActions.put(PILOT_NOFREEZE, getContext().getString(StringRes.pilotwire_frostfree));
        mActions.put(PILOT_OFF, getContext().getString(StringRes.pilotwire_stop));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void updateWidget() {
        // In demo mode the button text is left as is, but updateUIElements still runs.
        if (!isDemoMode) {
            if(null != mDevice && null != mActions) {
                // The cast relies on the device being a DevDimmer, the only type validateDevice
                // accepts.
                Integer dimValue = ((DevDimmer) mDevice).getDimValue();

                TextView btnView = (TextView)findViewById(IdRes.msw_button);

                if(null != btnView){
                    if(null != dimValue)
                        btnView.setText(mActions.get(getPilotOrderFromDimVal(dimValue)));
                    else
                        btnView.setText("N/A");
                }
            }
        }

        updateUIElements();
    }

    @Override
    public void changeIconDefault() {
        // Icon source order: the bundled custom image, then the custom URL, then the theme's
        // heater dash icon. Custom icons go to slot 0 only.
        if (null != customDefaultIconImage()) {
            Uri customDefaultUri = IHUtils.getDrawableUri(getContext(), customDefaultIconImage());
            changeIcons(customDefaultUri, 0);
        } else if (null != customDefaultIconUrl()) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else
            changeIcons(mIHm.mCurIcons.DEV_HEATER.dash);
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        return device instanceof DevDimmer;
    }

    private AlertDialog showMultiValuePopup(final Context ctx) {
        // Both arrays share one index after sorting, so a dialog position maps back to its order
        // code through valIds.
        final String[] valIds = new String[mActions.size()];
        final String[] valNames = new String[mActions.size()];

        Iterator<String> it = mActions.keySet().iterator();
        int i = 0;
        while (it.hasNext()) {
            valIds[i] = it.next();
            i++;
        }

        // Sorting by the digit prefix lists the orders as comfort, comfort-1, comfort-2, eco,
        // no-freeze, off.
        Arrays.sort(valIds);

        for (i = 0; i < valIds.length; i++) {
            valNames[i] = mActions.get(valIds[i]);
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, LayoutRes.multiswitch_item, IdRes.text1, valNames) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The label is set again and the icon hidden because the shared item layout has an
                // icon slot that this list leaves unused.
                View v = super.getView(position, convertView, parent);
                ((TextView) v.findViewById(IdRes.text1)).setText(valNames[position]);
                ((ImageView) v.findViewById(IdRes.icon)).setVisibility(GONE);
                return v;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(StringRes.menu_chooseaction);
        // Turns the chosen code into a dim level and sends it; for example, picking eco sends 30.
        // A toast then names the device and the order.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                ((DevDimmer) mDevice).setDimValueFromUI(getDimValFromPilotOrder(valIds[position]));
                Toast.makeText(ctx, ctx.getString(StringRes.toast_switch, mDevice.getName(), valNames[position]), Toast.LENGTH_SHORT).show();

                dialog.dismiss();
            }
        });

        builder.setNeutralButton(StringRes.menu_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });


        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    /**
     * Splits the dim level into bands. 51 and up is comfort, 41–50 comfort-1, 31–40 comfort-2,
     * 21–30 eco, 11–20 no-freeze, and 10 or less (negatives too) is off. Example: 45 gives
     * comfort-1.
     */
    private static String getPilotOrderFromDimVal(int dimValue) {
        return (dimValue >= 51) ? PILOT_COMFORT : (
                (dimValue >= 41) ? PILOT_COMFORT1 : (
                        (dimValue >= 31) ? PILOT_COMFORT2 : (
                                (dimValue >= 21) ? PILOT_ECO : (
                                        (dimValue >= 11) ? PILOT_NOFREEZE : (
                                                PILOT_OFF
                                        )))));
    }

    /**
     * Each order maps to a level inside its own band, so a round trip keeps the order: comfort-1
     * gives 50, comfort-2 40, eco 30, no-freeze 20, off 0. A null order gives 100 (comfort); an
     * unknown code gives 0.
     */
    private static int getDimValFromPilotOrder(String order) {
        return (null == order || order.equals(PILOT_COMFORT)) ? 100 : (
                order.equals(PILOT_COMFORT1) ? 50 : (
                        order.equals(PILOT_COMFORT2) ? 40 : (
                                order.equals(PILOT_ECO) ? 30 : (
                                        order.equals(PILOT_NOFREEZE) ? 20 : (
                                                order.equals(PILOT_OFF) ? 0 : (
                                                        0
                                                ))))));
    }
}
