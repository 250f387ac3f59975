/*
 * Dashboard widget for a shutter device. It shows the shutter's position as one of three flipper
 * icons and offers open and close buttons, plus a stop button when the device supports stopping.
 * setupWidget wires the buttons to DevShutter commands once a real device is bound, and
 * updateWidget maps the device position onto the flipper on each refresh. The changeIcons methods
 * fill the closed, opened and dimmed icon views, either one URI per slot or a whole icon set at
 * once. Shutters behind a ZiBase connector also get a menu toggle that inverts the open/closed
 * direction and persists it, and edit mode turns all three buttons off.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.IHViewFlipper;
import com.galnono.common.connectors.IHConn_ZiBase;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.menu.CheckableItem;
import com.galnono.common.menu.DialogItem;

import java.util.List;

public class WidgetShutterDash2 extends IHDashDeviceWidget implements ICustomizableIcon {
    /**
     * Public, non-final static resource ids for this widget type's layout and description text.
     */
    public static int WIDGET_LAYOUTRESOURCE = LayoutRes.widget_shutter_dash_2;
    public static int WIDGET_DESCRIPTION = StringRes.widget_shutter_dash_2_desc;

    public WidgetShutterDash2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Every step runs inside one try block, so any exception is printed and swallowed. That
     * includes a ClassCastException when mDevice is not a DevShutter. updateUIElements runs after
     * the block either way.
     */
    @Override
    public void updateWidget() {
        try {
            DevShutter dev = (DevShutter) mDevice;
            Integer val = dev != null ? dev.getPosition() : null;
            final IHViewFlipper flipper =  (IHViewFlipper) findViewById(IdRes.iconswitchershutter);
            // A position of exactly 0 selects child 0 and exactly 100 selects child 2, with the
            // two swapped when invertIcons is set. Any other value, or a null position from a
            // missing device, shows child 1; for example, 0 with invertIcons set shows child 2 and
            // 35 shows child 1.
            if (flipper != null) {
                // Children: 0 = closed, 1 = intermediate, 2 = opened (swapped when icons are inverted)
                if (val != null && val == 0)
                    flipper.setDisplayedChild(!invertIcons ? 0 : 2);
                else if (val != null && val == 100)
                    flipper.setDisplayedChild(!invertIcons ? 2 : 0);
                else
                    flipper.setDisplayedChild(1);
            }
            // Passes false when no device is bound, so the unknown-status state is only shown for
            // a bound device that reports it.
            handleUnknownStatus(mDevice != null && mDevice.isStatusUnknown());
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateUIElements();
    }

    /**
     * Click handlers are attached only outside demo mode and with a device bound. Each handler
     * sends its command to dev, the DevShutter cast taken at setup time. The confirmation text, by
     * contrast, reads mDevice's name at click time.
     */
    @Override
    public void setupWidget() {
        super.setupWidget();
        if (!isDemoMode && mDevice != null) {
            final DevShutter dev = (DevShutter) mDevice;
            TextView shutterOn = (TextView) findViewById(IdRes.sw_on);
            shutterOn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The command and its toast run only from performAction, which is handed to
                    // askConfirmationIfNeeded together with a cancelAction that does nothing.
                    // Position 100 is the value updateWidget treats as fully open.
                    askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()),
                            new IDashAction() {
                        @Override
                        public void performAction() {
                            trackWidgetAction();

                            // Open shutter
                            dev.setPositionFromUI(100);
                            Toast.makeText(getContext(),
                                    getContext().getString(StringRes.toast_shutter_opening, dev.getName()),
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void cancelAction() {
                        }
                    });
                }
            });
            TextView shutterOff = (TextView) findViewById(IdRes.sw_off);
            shutterOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same confirmation flow as the open button, with target position 0.
                    askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()),
                            new IDashAction() {
                                @Override
                                public void performAction() {
                                    trackWidgetAction();

                                    // Close shutter
                                    dev.setPositionFromUI(0);
                                    Toast.makeText(getContext(),
                                            getContext().getString(StringRes.toast_shutter_closing, dev.getName()),
                                            Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void cancelAction() {
                                }
                            });
                }
            });

            // The stop separator line and the stop button are made visible and wired only when the
            // device reports stop capability. No branch here hides them again.
            if (dev.isStopCapable()) {
                View stopLine = findViewById(IdRes.sw_stop_line);
                TextView shutterStop = (TextView) findViewById(IdRes.sw_stop);
                stopLine.setVisibility(VISIBLE);
                shutterStop.setVisibility(VISIBLE);

                shutterStop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the same confirmation flow, but calls doStopFromUI instead of
                        // setting a target position.
                        askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()),
                                new IDashAction() {
                                    @Override
                                    public void performAction() {
                                        trackWidgetAction();

                                        // Stop shutter
                                        dev.doStopFromUI();
                                        Toast.makeText(getContext(),
                                                getContext().getString(StringRes.toast_shutter_stopping, dev.getName()),
                                                Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void cancelAction() {
                                    }
                                });
                    }
                });
            }
        }
    }

    /**
     * Replaces a single icon slot: index 0 is the closed view, 1 the opened view and 2 the dimmed
     * view. Any other index, a null URI or a missing view loads nothing, and nothing at all
     * happens when iconUnChanged reports the slot as unchanged.
     */
    @Override
    public void changeIcons(Uri dashIconUri, int index) {
        if (!iconUnChanged(dashIconUri, index)) {
            ImageView shutterImage = null;
            if (index == 2)
                shutterImage = (ImageView) findViewById(IdRes.shutter_position_dimmed);
            else if (index == 0)
                shutterImage = (ImageView) findViewById(IdRes.shutter_position_closed);
            else if (index == 1)
                shutterImage = (ImageView) findViewById(IdRes.shutter_position_opened);
            if (shutterImage != null && dashIconUri != null)
                mIHm.getDashIconsPicassoDownloader().load(dashIconUri).noFade().into(shutterImage);
        }
    }

    /**
     * Loads a whole icon set: dashIcon(idx, n) for n = 0, 2 and 1 goes into the closed, dimmed and
     * opened views. This is the same slot numbering as the URI overload. All three loads are
     * skipped when the closed view cannot be found.
     */
    @Override
    public void changeIcons(int idx) {
        if (!iconUnChanged(idx)) {
            ImageView shutterClosed = (ImageView) findViewById(IdRes.shutter_position_closed);
            if (shutterClosed != null) {
                mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(idx, 0)).into(shutterClosed);
                ImageView shutterDimmed = (ImageView) findViewById(IdRes.shutter_position_dimmed);
                mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(idx, 2)).into(shutterDimmed);
                ImageView shutterOpened = (ImageView) findViewById(IdRes.shutter_position_opened);
                mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(idx, 1)).into(shutterOpened);
            }
        }
    }

    @Override
    public void changeIconDefault() {
        // Default icons are chosen in priority order. A custom drawable resource comes first,
        // turned into a URI and applied to all three slots; then a custom URL, parsed and applied
        // the same way; otherwise the shutter entry of the current icon set.
        if (customDefaultIconImage() != null) {
            Uri imgUri = IHUtils.getDrawableUri(getContext(), customDefaultIconImage());
            changeIcons(imgUri, 0);
            changeIcons(imgUri, 1);
            changeIcons(imgUri, 2);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
            changeIcons(Uri.parse(customDefaultIconUrl()), 1);
            changeIcons(Uri.parse(customDefaultIconUrl()), 2);
        } else
            changeIcons(mIHm.mCurIcons.DEV_SHUTTER.dash);
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    /**
     * Accepts only DevShutter devices. The unchecked casts in updateWidget, setupWidget and the
     * menu item rely on this.
     */
    @Override
    public boolean validateDevice(IHDevice dev) {
        return dev instanceof DevShutter;
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        List<DialogItem> result = super.getConfigurationMenuItems();

        // The invert toggle is offered only when the bound device passes validateDevice and sits
        // behind a ZiBase connector.
        if (mDevice != null
                && mDevice.getConnector() instanceof IHConn_ZiBase
                && validateDevice(mDevice)) {                
            result.add(new CheckableItem() {
				@Override
				public String getName(Context context) {
                    return context.getString(StringRes.menu_shutterinvert);
				}

				@Override
				public boolean onClick(IHDevActivity act, View view) {
                    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(act);
                    boolean newStatus = !isChecked(act, view);
                    // Persist the inversion setting for this device
                    SharedPreferences.Editor setter = p.edit();
                    setter.putBoolean(mDevice.getUniqueId() + "_INVERT", newStatus);
                    setter.commit();
                    ((DevShutter) mDevice).setInverted(newStatus);
					return true;
				}
				
				@Override
				public boolean isChecked(Context context, View view) {
					// Mirrors the device's own inverted flag; anything that is not a DevShutter
					// shows as unchecked.
					if (mDevice instanceof DevShutter)
						return ((DevShutter) mDevice).isInverted();
					return false;
				}
			});
        }

        return result;
    }	

    /**
     * Makes the open, close and stop buttons neither clickable nor long-clickable before the base
     * class takes over, so their command handlers cannot fire while editing. Each lookup is
     * null-checked, and nothing in this method turns clicks back on.
     */
    @Override
    public void enterEditMode(OnTouchListener draggableTouchListener) {
    	TextView shutterOn = (TextView) findViewById(IdRes.sw_on);
    	TextView shutterOff = (TextView) findViewById(IdRes.sw_off);
        TextView shutterStop = (TextView) findViewById(IdRes.sw_stop);
    	if (shutterOn != null) {
    		shutterOn.setClickable(false);
    		shutterOn.setLongClickable(false);
    	}
    	if (shutterOff != null) {
    		shutterOff.setClickable(false);
    		shutterOff.setLongClickable(false);
    	}
        if (shutterStop != null) {
            shutterStop.setClickable(false);
            shutterStop.setLongClickable(false);
        }
    	super.enterEditMode(draggableTouchListener);
    }    
}
