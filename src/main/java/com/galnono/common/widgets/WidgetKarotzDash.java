/*
 * Places a dashboard action button for a talking-device endpoint. Tapping it, after any
 * confirmation, opens a dialog where the user types a sentence or picks a predefined one. OK sends
 * the text to the device and shows a toast. setupWidget wires the click only outside demo mode. In
 * demo mode, onAttachedToWindow disables the button instead. Icons and button text can be
 * customized, with fallbacks to the current theme's icon and a default label. Entering edit mode
 * turns off the button's clicks.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevKarotz;
import com.galnono.common.devices.IHDevice;

public class WidgetKarotzDash extends IHDashDeviceWidget implements ICustomizableActionText, ICustomizableIcon {

    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_karotz_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_karotz_dash_desc;

    /**
     * Tracks whether the view is attached, so the demo-mode disabling runs once per attach and can
     * run again after a detach.
     */
    private boolean mAttached = false;

    public WidgetKarotzDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetKarotzDash(Context context) {
        this(context,null);
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        TextView tv = (TextView)findViewById(AppResources.IdRes.button);
        // No listener is set in demo mode or when the layout has no button, so the tap does
        // nothing there.
        if(!isDemoMode() && tv != null) {
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is built only inside performAction, after askConfirmationIfNeeded
                    // lets the action through. cancelAction leaves everything untouched.
                    askConfirmationIfNeeded(new IDashAction() {
                        @Override
                        public void performAction() {
                            trackWidgetAction();

                            final DevKarotz dev = (DevKarotz) mDevice;
                            final LayoutInflater inflater = (LayoutInflater) getContext()
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // The dialog is attached to the current activity reached through the
                            // device's connector. The widget's own context is used only for
                            // inflating the content and for the spinner adapter.
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    mDevice.getConnector().getIHMain().getCurrentIHDevActivity());

                            // Build custom dialog with text entry and predefined list
                            builder.setTitle(AppResources.StringRes.karotz_saydialog_title).setMessage(AppResources.StringRes.karotz_saydialog_message);
                            View layout = inflater.inflate(AppResources.LayoutRes.karotz_say_dialogcontent, null);

                            final EditText inputt = (EditText) layout.findViewById(AppResources.IdRes.karotz_edittext);
                            final Spinner spinner = (Spinner) layout.findViewById(AppResources.IdRes.karotz_spinner);

                            // For devices limited to predefined text, the field accepts no typed
                            // characters and is hidden. It still receives the spinner selection,
                            // and the OK handler sends whatever the field holds.
                            if (!dev.canSayFreeText()) {
                                inputt.setKeyListener(new NumberKeyListener() {
                                    @Override
                                    public int getInputType() {
                                        return InputType.TYPE_NULL;
                                    }

                                    @Override
                                    protected char[] getAcceptedChars() {
                                        return new char[0];
                                    }
                                });
                                inputt.setVisibility(GONE);
                            }
                            // With an empty predefined list the spinner is hidden. If free text is
                            // also disabled, the dialog has no input, and OK sends the field's
                            // empty text.
                            if (dev.getPredefinedText().size() <= 0) spinner.setVisibility(GONE);

                            spinner.setAdapter(new ArrayAdapter<String>(getContext(),
                                    android.R.layout.simple_spinner_dropdown_item,
                                    dev.getPredefinedText()));
                            // Each selection copies that predefined sentence into the text field,
                            // replacing anything typed. Losing the selection clears the field.
                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    try {
                                        inputt.setText(dev.getPredefinedText().get(position));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                    inputt.setText("");
                                }
                            });

                            builder.setView(layout);
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // The text is sent as it is in the field, with no check for
                                    // emptiness. The toast only confirms the request was made.
                                    dev.sayFromUI(inputt.getText().toString());
                                    Toast.makeText(getContext(), getContext().getString(AppResources.StringRes.toast_karotzsay), Toast.LENGTH_SHORT).show();
                                }
                            });
                            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.dismiss();
                                }
                            });

                            // An error while showing the dialog is caught and printed, so the tap
                            // does not propagate the exception.
                            try {
                                builder.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void cancelAction() {
                            // Nothing...
                        }
                    });
                }
            });
        }
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // In demo mode the button is made unclickable and disabled. This matches setupWidget,
        // which sets no listener in that mode.
        if(!mAttached) {
            mAttached = true;
            if(isDemoMode()) {
                TextView btnka = (TextView) findViewById(AppResources.IdRes.button);
                btnka.setClickable(false);
                btnka.setEnabled(false);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the flag on detach lets the next attach apply the demo-mode setup again.
        if(mAttached) {
            mAttached = false;
        }
    }
    @Override
    public void updateWidget() {
        updateUIElements();
    }

    @Override
    public void changeIcons(Uri uri, int idx) {
        // The load is skipped when the same icon is already set, and only index 0 applies to the
        // single icon view.
        if(!iconUnChanged(uri, idx)) {
            ImageView iv = (ImageView) findViewById(AppResources.IdRes.icon);
            if (iv != null && idx == 0) {
                mIHm.getDashIconsPicassoDownloader().load(uri).noFade().into(iv);
            }
        }
    }

    @Override
    public void changeIcons(int id) {
        if(!iconUnChanged(id)) {
            ImageView iv = (ImageView) findViewById(AppResources.IdRes.icon);
            if (iv != null) {
                mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(id, 0)).noFade().into(iv);
            }
        }
    }

    @Override
    public void changeIconDefault() {
        // The priority is a custom drawable image, then a custom URL, then the current theme's
        // default dashboard icon for this device type.
        if(customDefaultIconImage() != null) {
            changeIcons(IHUtils.getDrawableUri(getContext(),customDefaultIconImage()), 0);
        } else if(customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()),0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_KAROTZ.dash);
        }
    }

    @Override
    public boolean validateDevice(IHDevice newDev) {
        return (newDev instanceof DevKarotz);
    }

    @Override
    public void changeActionText(String text) {
        TextView tv = (TextView)findViewById(AppResources.IdRes.button);
        // A null text keeps the current label.
        if(tv != null && text != null) {
            tv.setText(text);
        }
    }

    @Override
    public void changeActionTextDefault() {
        // The default label comes from the activity field's resources, so that field must be set
        // before this is called.
        changeActionText(activity.getString(AppResources.StringRes.button_karotzsay));
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    @Override
    public void enterEditMode(View.OnTouchListener listener) {
        // The button's clicks are disabled before the base class applies its edit-mode listener,
        // so a tap while editing cannot open the say dialog. Nothing in this class turns them back
        // on.
        TextView theButton = (TextView)findViewById(AppResources.IdRes.button);
        if(theButton != null) {
            theButton.setClickable(false);
            theButton.setLongClickable(false);
        }
        super.enterEditMode(listener);
    }

}
