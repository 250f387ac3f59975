/*
 * Lets the user set a font color for one dashboard widget, using the same picker and hex-field
 * arrangement as the background chooser but with no image option. OK stores the picker's color
 * through DashboardActivity.setWidgetFontColor, and Reset stores null. Each records an analytics
 * event, calls notifyDataChanged and dismisses. The picker's change listener writes the color into
 * the hex field, and the field's watcher pushes a valid eight-digit code back into the picker.
 */
package com.galnono.common.dashboards;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.common.BaseDialog;
import com.galnono.common.persist.AnalyticsTracker;
import com.galnono.common.widgets.IHDashWidget;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;

public class FontColorChooserDialog extends BaseDialog {

    private IHDashWidget widget = null;
    private ColorPicker colorPicker = null;
    /**
     * Starting color; when null, the picker keeps its default and the hex field starts empty.
     */
    private Integer color = null;

    public FontColorChooserDialog(DashboardActivity activity, IHDashWidget widget, Integer color) {
        super(activity);
        this.widget = widget;
        this.color = color;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setCancelable(true);
        setIcon(AppResources.DrawableRes.ic_format_color_text_black_48dp);
        setTitle(AppResources.StringRes.menu_changefontcolor);

        setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsTracker.getInstance().trackWidgetFc("color");
                ((DashboardActivity)activity).setWidgetFontColor(widget.getDashWidgetDef(), colorPicker.getColor());
                activity.notifyDataChanged();
                dialog.dismiss();
            }
        });
        setButton(DialogInterface.BUTTON_NEUTRAL, activity.getResources().getString(AppResources.StringRes.menu_reset), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsTracker.getInstance().trackWidgetFc("reset");
                ((DashboardActivity)activity).setWidgetFontColor(widget.getDashWidgetDef(), null);
                activity.notifyDataChanged();
                dialog.dismiss();
            }
        });

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int padding = (int) IHUtils.dpToPxByDensity(10, getContext());
        View layout = inflater.inflate(AppResources.LayoutRes.dialog_fontcolorchooser, null);
        setView(layout, padding, 0, padding, 0);

        colorPicker = layout.findViewById(AppResources.IdRes.picker);
        OpacityBar opacityBar = layout.findViewById(AppResources.IdRes.opacitybar);
        // Bars missing from the layout are null and are skipped, so the picker works with any
        // subset of them.
        if (opacityBar != null) {
            colorPicker.addOpacityBar(opacityBar);
        }
        SaturationBar satBar = layout.findViewById(AppResources.IdRes.satbar);
        if (satBar != null) {
            colorPicker.addSaturationBar(satBar);
        }
        ValueBar valBar = layout.findViewById(AppResources.IdRes.valbar);
        if (valBar != null) {
            colorPicker.addValueBar(valBar);
        }

        final EditText colorCode = layout.findViewById(AppResources.IdRes.colorcode);

        if (color != null) {
            colorPicker.setColor(color);
            colorPicker.setOldCenterColor(color);
            if (colorCode != null) {
                // Formats as eight uppercase hex digits, with negatives shown unsigned; for
                // example, 0xFF000000 becomes "FF000000".
                colorCode.setText(String.format("%08X", color));
            }
        }

        colorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                EditText colorCode = (EditText)findViewById(AppResources.IdRes.colorcode);
                if (colorCode != null)
                    colorCode.setText(String.format("%08X", color));
            }
        });
        // A full ARGB hex code typed by the user updates the picker
        colorCode.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                // The regex requires all eight characters to be hex digits, so parseColor below
                // always receives a valid #AARRGGBB string and needs no try block; partial or
                // non-hex input is ignored.
                if (str.length() == 8 && str.matches("[0-9a-fA-F]{8}")) {
                    int c = Color.parseColor("#" + str);
                    // A code the picker itself just wrote parses back to the same color, so the
                    // comparison stops that echo from setting the picker a second time.
                    if (c != colorPicker.getColor())
                        colorPicker.setColor(c);
                }
            }
        });

        // The base onCreate is called last, after the buttons, view and listeners are configured.
        super.onCreate(savedInstanceState);

    }
}
