/*
 * Lets the user set a background for one dashboard widget, either as an ARGB color or as an image
 * chosen through the gallery button. onCreate sets up three buttons and a color picker. The
 * picker's opacity, saturation and value bars are attached only when the layout contains them. A
 * hex text field and the picker keep each other in step through two listeners. OK stores the
 * picker's current color through DashboardActivity and Reset stores null; each records an
 * analytics event, calls notifyDataChanged and dismisses. The gallery button only starts an image
 * pick, and the activity handles the result.
 */
package com.galnono.common.dashboards;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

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

public class BackgroundChooserDialog extends BaseDialog {

    private IHDashWidget widget = null;
    private ColorPicker colorPicker = null;
    /**
     * Starting color, or null to leave the picker at its default and the hex field empty.
     */
    private Integer color = null;

    public BackgroundChooserDialog(DashboardActivity activity, IHDashWidget widget, Integer color) {
        super(activity);
        this.widget = widget;
        this.color = color;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setCancelable(true);
        setIcon(AppResources.DrawableRes.ic_landscape_black_48dp);
        setTitle(AppResources.StringRes.menu_changebackground);

        // The picker is read when OK is clicked, so the stored value is whatever the picker shows
        // at that moment, including a code typed into the hex field.
        setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsTracker.getInstance().trackWidgetBg("color");
                ((DashboardActivity)activity).setWidgetBackgroundColor(widget.getDashWidgetDef(), colorPicker.getColor());
                activity.notifyDataChanged();
                dialog.dismiss();
            }
        });
        // The negative button slot holds the gallery action; the dialog is dismissed whether or
        // not a picker app was found.
        setButton(DialogInterface.BUTTON_NEGATIVE,
                  activity.getResources().getString(AppResources.StringRes.button_pickgallery),
                  new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int whichButton) {
                          Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                          photoPickerIntent.setType("image/*");
                          try {
                              // The activity handles the picked image for request code 1769
                              activity.startActivityForResult(photoPickerIntent, 1769);
                          } catch (ActivityNotFoundException e) {
                              // If no app handles an image ACTION_PICK, the error is logged and a
                              // toast shows; the dialog still closes below.
                              IHUtils.logError("IH_DashWidgetBackgroundChooserDialog", "No image picker activity found");
                              Toast.makeText(activity, AppResources.StringRes.msg_noimagepicker, Toast.LENGTH_LONG).show();
                          }
                          dialog.dismiss();
                      }
                  });
        setButton(DialogInterface.BUTTON_NEUTRAL, activity.getResources().getString(AppResources.StringRes.menu_reset), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsTracker.getInstance().trackWidgetBg("reset");
                ((DashboardActivity)activity).setWidgetBackgroundColor(widget.getDashWidgetDef(), null);
                activity.notifyDataChanged();
                dialog.dismiss();
            }
        });

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 10 dp is converted to pixels for the current screen density and applied to the left and
        // right only.
        int padding = (int) IHUtils.dpToPxByDensity(10, getContext());
        View layout = inflater.inflate(AppResources.LayoutRes.dialog_backgroundchooser, null);
        setView(layout, padding, 0, padding, 0);

        colorPicker = (ColorPicker) layout.findViewById(AppResources.IdRes.picker);
        OpacityBar opacityBar = (OpacityBar) layout.findViewById(AppResources.IdRes.opacitybar);
        // Each bar is optional in the layout; a missing one comes back null and is simply not
        // attached.
        if (opacityBar != null) {
            colorPicker.addOpacityBar(opacityBar);
        }
        SaturationBar satBar = (SaturationBar) layout.findViewById(AppResources.IdRes.satbar);
        if (satBar != null) {
            colorPicker.addSaturationBar(satBar);
        }
        ValueBar valBar = (ValueBar) layout.findViewById(AppResources.IdRes.valbar);
        if (valBar != null) {
            colorPicker.addValueBar(valBar);
        }

        final EditText colorCode = (EditText) layout.findViewById(AppResources.IdRes.colorcode);

        if (color != null) {
            colorPicker.setColor(color);
            colorPicker.setOldCenterColor(color);
            if (colorCode != null) {
                // %08X prints the int as eight uppercase hex digits and treats negative values as
                // unsigned, so 0xFF336699 becomes "FF336699", the same form the watcher parses
                // back.
                colorCode.setText(String.format("%08X", color));
            }
        }

        colorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                // Every picker change rewrites the hex text, and that write in turn fires the text
                // watcher below.
                EditText colorCode = (EditText) findViewById(AppResources.IdRes.colorcode);
                if (colorCode != null) {
                    colorCode.setText(String.format("%08X", color));
                }
            }
        });
        // A full ARGB hex code typed by the user updates the picker
        colorCode.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                String str = s.toString();
                // Only exactly eight characters are acted on, so partial input and six-digit RGB
                // codes leave the picker unchanged.
                if (str.length() == 8) {
                    int c;
                    try {
                        // For example, "FF336699" becomes "#FF336699", read as alpha FF followed
                        // by red, green and blue; text that is not valid hex throws and is
                        // ignored.
                        c = Color.parseColor("#" + str);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    // Text written by the picker's own listener parses back to the picker's
                    // current color, so this check keeps that echo from setting the picker again.
                    if (c != colorPicker.getColor()) {
                        colorPicker.setColor(c);
                    }
                }
            }
        });
        // The base onCreate runs only after the buttons, view and both listeners are in place.
        super.onCreate(savedInstanceState);
    }
}
