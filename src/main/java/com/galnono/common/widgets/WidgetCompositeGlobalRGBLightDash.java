/*
 * Drives a dashboard tile that sends one colour, brightness or on/off command to a user-chosen
 * group of RGB lights. When attached, it reads the group from the widget's "devs" parameter, a
 * JSON list of device unique IDs. It observes each device it resolves and hides the brightness or
 * white bar when the group cannot use them. It then wires the picker, bars and buttons to the bulk
 * send methods. Each send method passes through askConfirmationIfNeeded and then loops over the
 * shared mDevices list on a background task, pausing between devices. configure() rebuilds that
 * same list from a selection dialog and persists it back into "devs".
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.DeviceSelectDialog;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevRGBLight;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.interfaces.IDimmableDevice;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;

import java.util.ArrayList;
import java.util.List;

public class WidgetCompositeGlobalRGBLightDash extends IHDashCompositeWidget implements IWidgetConfigurable {
    private static final String TAG = "IH_WidgetCompositeGlobalRGBLightDash";

    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_compo_globalrgblight_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_compo_globalrgblight_dash_desc;

    private SeekBar brightBar;
    private SeekBar whiteBar;
    private ColorPickerWithText picker;
    /**
     * Starts true on each attach and is cleared as soon as one resolved device lacks a white
     * channel, so it is true only when every device has one. An empty group leaves it true.
     * changeAllColor() reads it to choose how the top byte is packed.
     */
    private boolean mHasWhiteChannel;

    public WidgetCompositeGlobalRGBLightDash(Context context, AttributeSet attrs) {
        super(context, attrs);
        mName = "Global RGB";
    }

    @Override
    public void updateWidget() {
        // Update switches
        boolean anyOn = false;
        for (IHDevice mDevice : mDevices) {
            if (mDevice instanceof DevRGBLight) {
                DevRGBLight mSw = (DevRGBLight) mDevice;
                if (mSw != null) {
                    // Status is a boxed Boolean; a null (unknown) status counts as off rather than
                    // unboxing and throwing.
                    Boolean status = mSw.getStatus();
                    if (status != null && status) {
                        anyOn = true;
                        // One lit device is enough to decide the group state, so the scan stops
                        // here.
                        break;
                    }
                }
            }
        }
        Button onBtn = (Button) findViewById(AppResources.IdRes.sw_on);
        Button offBtn = (Button) findViewById(AppResources.IdRes.sw_off);

        if (onBtn != null && offBtn != null) {
            onBtn.setTypeface(null, anyOn ? Typeface.BOLD : Typeface.NORMAL);
            offBtn.setTypeface(null, !anyOn ? Typeface.BOLD : Typeface.NORMAL);

            int btnTxtNeutral = mIHm.mCurTheme.getTextColor();
            int btnTxtNegative = ContextCompat.getColor(mIHm.getContext(), AppResources.ColorIds.btn_red);
            int btnTxtProceed = ContextCompat.getColor(mIHm.getContext(), AppResources.ColorIds.btn_green);

            onBtn.setTextColor(anyOn ? btnTxtProceed : btnTxtNeutral);
            // The inactive button keeps the theme text colour; only the active side gets green for
            // ON or red for OFF.
            offBtn.setTextColor(anyOn ? btnTxtNeutral : btnTxtNegative);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // setupWidget runs before the parameters are read, so mParams and the child views are
        // ready for the lookups below.
        setupWidget();
        if (mParams != null) {
            if (mParams.get("devs") != null) {
                List<String> dl = null;
                ObjectMapper mapper = IHUtils.createJsonMapper();
                try {
                    // A malformed "devs" value is only logged; dl stays null and the widget falls
                    // through to the no-devices handling further down.
                    dl = mapper.readValue(mParams.get("devs"), new TypeReference<List<String>>(){});
                } catch (Exception e) {
                    IHUtils.logWarningWithThrowable(TAG, "Could not read list of composite sw", e);
                }
                if (dl != null) {
                    IHMain mIHm = ((IHApplication)getContext().getApplicationContext()).getIHMain();
                    boolean hasDim = false;
                    mHasWhiteChannel = true;
                    for (String s : dl) {
                        // IDs that no longer match a known device are skipped silently, so the
                        // group shrinks rather than failing.
                        IHDevice d = mIHm.findDeviceFromUniqueID(s);
                        if (d != null) {
                            IHUtils.logDebug(TAG, "Adding device to composite : " + d.getName());
                            mDevices.add(d);
                            // Registers this widget as an observer of the device;
                            // onDetachedFromWindow removes it again.
                            d.addObserver(this);
                            if (d instanceof IDimmableDevice) {
                                hasDim = true;
                            }
                            if (!((DevRGBLight) d).hasWhiteChannel()) {
                                mHasWhiteChannel = false;
                            }
                        }
                    }

                    // If no devs with dimming, show only ON/OFF
                    if (!hasDim) {
                        // Brightness is offered only if at least one device is dimmable. For
                        // example, a group of two non-dimmable lights hides the bar, and
                        // changeAllBrightness would skip both anyway.
                        try {
                            findViewById(AppResources.IdRes.brightnessbar).setVisibility(GONE);
                        } catch (Exception ex) {
                            IHUtils.logWarningWithThrowable(TAG, "Could not hide brightness bar", ex);
                        }
                    }

                    // If not mHasWhiteChannel for all devs, show only RGB
                    if (!mHasWhiteChannel) {
                        try {
                            findViewById(AppResources.IdRes.whitebar).setVisibility(GONE);
                        } catch (Exception ex) {
                            IHUtils.logWarningWithThrowable(TAG, "Could not hide white bar", ex);
                        }
                    }
                }
            }

            if (mParams.get("name") != null) {
                mName = mParams.get("name");
            }
        }

        if (hasFocus) {
            onWidFocusGet();
        }

        // Outside demo mode, an empty group, whether from no "devs", bad JSON or unresolved IDs,
        // marks the tile unavailable. The later code still runs.
        if (!isDemoMode && mDevices.size() == 0) {
            IHUtils.logWarning(TAG, "No associated RGB Light");
            unavailableWidget(AppResources.StringRes.msg_dash_comprgb_devices);
        }

        TextView devName = (TextView) findViewById(AppResources.IdRes.device_name);
        if (devName != null) {
            if (isDemoMode || mName == null) {
                devName.setText("Global RGB Lights Control");
            } else {
                devName.setText(mName);
            }
        }

        // If showname param is false, hide name
        if (mParams != null) {
            // Only the exact string "false" hides the name; any other value or an absent key keeps
            // it shown.
            if (mParams.get("showname") != null && mParams.get("showname").equals("false")) {
                View v = findViewById(AppResources.IdRes.device_name);
                if (v != null) {
                    v.setVisibility(GONE);
                }
            }
        }

        Button onBtn = (Button) findViewById(AppResources.IdRes.sw_on);
        Button offBtn = (Button) findViewById(AppResources.IdRes.sw_off);

        SaturationBar satBar = (SaturationBar) findViewById(AppResources.IdRes.satBar);

        brightBar = (SeekBar) findViewById(AppResources.IdRes.brightnessbar);
        whiteBar = (SeekBar) findViewById(AppResources.IdRes.whitebar);
        picker = (ColorPickerWithText) findViewById(AppResources.IdRes.picker);

        // In demo mode, or when a key view is absent, no listeners are attached and the tile is
        // display-only.
        if (isDemoMode || onBtn == null || offBtn == null || picker == null || mDevices == null) {
            // No action
        } else {
            picker.setShowOldCenterColor(false);
            picker.addSaturationBar(satBar);
            // The picker centre shows how many devices are in the group.
            picker.setTextToDraw(String.valueOf(mDevices.size()));

            picker.setOnColorSelectedListener(new ColorPicker.OnColorSelectedListener() {
                @Override
                public void onColorSelected(int color) {
                    changeAllColor();
                }
            });
            // Commands go out only on ACTION_UP, so a drag sends one update with the final
            // position instead of one per step. Returning false lets the SeekBar still handle the
            // touch and move its thumb.
            brightBar.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        changeAllBrightness();
                    }
                    return false;
                }
            });
            // The white level is part of the packed colour value, so releasing this bar resends
            // the whole colour rather than a brightness.
            whiteBar.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        changeAllColor();
                    }
                    return false;
                }
            });
            satBar.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        changeAllColor();
                    }
                    return false;
                }
            });
            onBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchThemAll(true);
                }
            });
            offBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchThemAll(false);
                }
            });
        }

        updateWidget();
    }

    @Override
    public void configure (){
        // Create Select dialog
        ArrayList<String> selected = new ArrayList<>();
        for (IHDevice device : mDevices) {
            selected.add(device.getUniqueId());
        }
        DeviceSelectDialog d = new DeviceSelectDialog(activity, DevRGBLight.class, selected);
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DeviceSelectDialog dsd = (DeviceSelectDialog) dialog;
                if (dsd.isValidated() && dsd.getSelectedIds() != null) {
                    IHMain mIHm = ((IHApplication)getContext().getApplicationContext()).getIHMain();

                    // Reset device list
                    for (IHDevice d : mDevices) {
                        // Releases each old device: its connector focus count is decreased and
                        // this widget stops observing it before the list is cleared.
                        d.getConnector().decreaseFocusCount();
                        d.deleteObserver(WidgetCompositeGlobalRGBLightDash.this);
                    }
                    mDevices.clear();
                    for (String id : dsd.getSelectedIds()) {
                        IHDevice d = mIHm.findDeviceFromUniqueID(id);
                        if (d != null) {
                            // The rebuilt list gets no observers or focus here; it holds only the
                            // IDs that resolved to a device.
                            mDevices.add(d);
                        }
                    }
                    // Store updated list
                    ObjectMapper mapper = IHUtils.createJsonMapper();
                    try {
                        // Persists all selected IDs, including any that found no device, so "devs"
                        // can hold more entries than mDevices.
                        String out = mapper.writeValueAsString(dsd.getSelectedIds());
                        setDashWidgetParam("devs", out);
                    } catch (Exception ex) {
                        IHUtils.logWarningWithThrowable(TAG, "Could not write composite list", ex);
                    }
                    saveAndReloadDashDefs();
                }
            }

        });
        d.show();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Detaching only removes observers; the device list itself is kept.
        if (mDevices != null) {
            if (mDevices.size() > 0) {
                for (IHDevice device : mDevices) {
                    device.deleteObserver(this);
                    IHUtils.logDebug(TAG, "Removing observer");
                }
            }
        }
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    public void changeAllBrightness () {
        // Reads the bar's current progress and sends it unchanged as the brightness value for
        // every dimmable light.
        changeAllBrightness(brightBar.getProgress());
    }

    /**
     * Wraps the send in an IDashAction so askConfirmationIfNeeded can run it or drop it.
     * cancelAction does nothing, so a declined prompt sends nothing and shows no toast.
     */
    public void changeAllBrightness (final int brightness) {
        final IDashAction sendUpdate = new IDashAction() {
            @Override
            public void performAction() {
                IHUtils.logDebug(TAG, "Changing brightness to " + brightness);

                // Device calls run off the UI thread, one device at a time with a 100 ms pause
                // between each.
                new IHAsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        for (IHDevice device : mDevices) {
                            if (device instanceof IDimmableDevice) {
                                // Only devices that are both dimmable and DevRGBLight receive the
                                // value; others in the group are passed over.
                                if (device != null && device instanceof DevRGBLight) {
                                    ((IDimmableDevice) device).setDimValueFromUI(brightness);
                                    IHUtils.sleepMillis(100);
                                }
                            }
                        }
                        return null;
                    }
                }.launch();
                // The toast appears as soon as the task is launched, before any device has been
                // updated. Its count is the whole group size, not the number of devices actually
                // changed.
                Toast.makeText(getContext(), getContext().getString(AppResources.StringRes.toast_brightnessall, mDevices.size()), Toast.LENGTH_SHORT).show();
                // Log action
                trackWidgetAction();
            }

            @Override
            public void cancelAction() {
                // do nothing
            }
        };

        askConfirmationIfNeeded(getDeviceConfirmText(mName), sendUpdate);
    }

    /**
     * Packs one int per send: RGB in the low 24 bits from the picker, and the top byte either the
     * white level or 0xFF when the group has no full white support.
     */
    public void changeAllColor () {
        int selected = picker.getColor();
        // Drops the picker's alpha byte so the top byte can carry the white level instead.
        selected = (selected & 0xFFFFFF);
        if (mHasWhiteChannel) {
            int white = whiteBar.getProgress();
            // Convert to 8bit
            white = (white * 255) / 100;
            selected = (selected | (white << 24));
        } else {
            // Without a white channel on every device, the top byte is fixed at 0xFF. For example,
            // 0x3366CC is sent as 0xFF3366CC, which is a negative int in Java.
            selected = (selected | (0xFF << 24));
        }
        changeAllColor(selected);
    }

    /**
     * Sends the already packed value to every DevRGBLight in the group after the optional
     * confirmation; non-RGB entries are skipped.
     */
    public void changeAllColor (final int color) {
        final IDashAction sendUpdate = new IDashAction() {
            @Override
            public void performAction() {
                // Formatted as eight hex digits so the white/alpha byte is visible in the log.
                IHUtils.logDebug(TAG, "Changing color to " + String.format("#%08X", (color & 0xFFFFFFFF)));

                new IHAsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        for (IHDevice device : mDevices) {
                            if (device != null && device instanceof DevRGBLight) {
                                ((DevRGBLight) device).setColorValueFromUI(color);
                                IHUtils.sleepMillis(100);
                            }
                        }
                        return null;
                    }
                }.launch();
                Toast.makeText(getContext(), getContext().getString(AppResources.StringRes.toast_colorall, mDevices.size()), Toast.LENGTH_SHORT).show();
                // Log action
                trackWidgetAction();
            }

            @Override
            public void cancelAction() {
                // do nothing
            }
        };

        askConfirmationIfNeeded(getDeviceConfirmText(mName), sendUpdate);
    }

    /**
     * Backs the ON and OFF buttons. It follows the same pattern as the colour send: confirm, then
     * set each DevRGBLight in turn in the background with a 100 ms gap.
     */
    private void switchThemAll(final boolean status) {
        final IDashAction switchThemAll = new IDashAction() {
            @Override
            public void performAction() {
                new IHAsyncTask<Void, Void, Void>(){
                    @Override
                    protected Void doInBackground(Void... params) {
                        for (IHDevice device : mDevices) {
                            if (device != null && device instanceof DevRGBLight) {
                                ((DevRGBLight) device).setStatusFromUI(status);
                                IHUtils.sleepMillis(100);
                            }
                        }
                        return null;
                    }
                }.launch();
                // The toast text gets the group size and "ON" or "OFF" as format arguments.
                Toast.makeText(getContext(), getContext().getString(AppResources.StringRes.toast_switchall, mDevices.size(), status ? "ON" : "OFF"), Toast.LENGTH_SHORT).show();
                // Log action
                trackWidgetAction();
            }

            @Override
            public void cancelAction() {
                // do nothing
            }
        };
        askConfirmationIfNeeded(getDeviceConfirmText(mName), switchThemAll);
    }

    @Override
    public void enterEditMode(OnTouchListener listener) {
        Button onBtn = (Button) findViewById(AppResources.IdRes.sw_on);
        Button offBtn = (Button) findViewById(AppResources.IdRes.sw_off);
        SaturationBar satBar = (SaturationBar) findViewById(AppResources.IdRes.satBar);
        SeekBar brightBarLayout = (SeekBar) findViewById(AppResources.IdRes.brightnessbar);
        SeekBar whiteBarLayout = (SeekBar) findViewById(AppResources.IdRes.whitebar);
        ColorPickerWithText picker = (ColorPickerWithText) findViewById(AppResources.IdRes.picker);

        if (onBtn != null) {
            onBtn.setClickable(false);
            onBtn.setLongClickable(false);
        }
        if (offBtn != null) {
            offBtn.setClickable(false);
            offBtn.setLongClickable(false);
        }
        if (satBar != null) {
            satBar.setEnabled(false);
        }
        if (brightBarLayout != null) {
            brightBarLayout.setEnabled(false);
        }
        if (whiteBarLayout != null) {
            whiteBarLayout.setEnabled(false);
        }
        if (picker != null) {
            picker.setEnabled(false);
        }

        super.enterEditMode(listener);
    }
}
