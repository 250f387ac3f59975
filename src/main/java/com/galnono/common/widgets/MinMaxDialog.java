/*
 * Dialog showing a minimum and a maximum value in two text fields, prefilled from the Doubles
 * given to the constructor. Its only button is Close, which dismisses it. setCancelable(false)
 * keeps the back key from closing it.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ScrollView;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.BaseDialog;

public class MinMaxDialog extends BaseDialog {

    /**
     * Field defaults of 0.0 and 10.0, replaced by the constructor arguments.
     */
    private Double min = 0.0;
    private Double max = 10.0;

    public MinMaxDialog(IHDevActivity h, Double _min, Double _max) {
        super(h);
        min = _min;
        max = _max;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setIcon(AppResources.DrawableRes.ic_perm_data_setting_black_48dp);
        this.setCancelable(false);
        this.setTitle("Min / Max");

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView scroll = (ScrollView) inflater.inflate(AppResources.LayoutRes.dialog_minmax, null);

        final EditText min_val = (EditText) scroll.findViewById(AppResources.IdRes.value_min);
        final EditText max_val = (EditText) scroll.findViewById(AppResources.IdRes.value_max);

        // Double.toString gives text such as "10.0". min and max must be non-null here.
        min_val.setText(min.toString());
        max_val.setText(max.toString());

        this.setButton(BUTTON_NEGATIVE, activity.getResources().getString(AppResources.StringRes.menu_close),
                new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface _dlg, int which) {
                        _dlg.dismiss();
                    }
                });

        // Left and right padding of 10 dp, converted to pixels for the screen density, around the
        // inflated layout.
        int padding = (int) IHUtils.dpToPxByDensity(10, getContext());
        this.setView(scroll, padding, 0, padding, 0);
        super.onCreate(savedInstanceState);
    }
}
