/*
 * Abstract LinearLayout base for a view that shows one IHDevice and redraws itself when that
 * device reports a change. Each observer notification becomes an empty message on mUpdateHandler,
 * and handling that message calls the subclass's updateWidget. setDevice moves observer
 * registration to the new device and then runs setupWidget and updateUIElements. Attaching to and
 * detaching from the window add and remove the observer again. updateUIElements sizes the icon and
 * chooses its source from per-device preferences. The class also builds the dialog menus for
 * device details, configuration and the device's custom actions.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnono.common.AppParameters;
import com.galnono.common.AppResources;
import com.galnono.common.CustomAction;
import com.galnono.common.DetailedHAActivity;
import com.galnono.common.IHUtils;
import com.galnono.common.VoiceRecoManager;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.IconChooserDialog;
import com.galnono.common.conf.icons.DefaultIconsTable;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.IVoiceControllable;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.DialogItemAdapter;
import com.galnono.common.menu.IconCheckableItem;
import com.galnono.common.menu.IconItem;
import com.galnono.common.persist.AnalyticsTracker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Base widget used to represent a device.
 */
public abstract class IHWidget extends LinearLayout implements IBaseWidget, ICustomDetailsHandler, Observer {
    /**
     * Tag used for logging.
     */
    private final static String TAG = "IH_IHWidget";

    /**
     * Reference to main object.
     */
	protected IHMain mIHm;
	/**
	 * Device represented by the widget.
	 */
	protected IHDevice mDevice;
	/**
	 * Handler used to update widget from the UI thread.
	 */
	UpdateHandler mUpdateHandler;

    /**
     * Icon choice read from the per-device _CUSTICON preference. -1 selects the default-icon path,
     * -2 loads per-slot bitmaps with IHUtils.loadCustomIcon, and any other value is an index
     * passed to changeIcons(int). Both updateUIElements and hasCustomIcon overwrite it each time
     * they run.
     */
    protected int custIcon = -1;  // For looking up custom icon

	/**
	 * Basic constructor required by Android.
	 */
	public IHWidget(Context context, AttributeSet _attrs){
		super(context, _attrs);
        // Both constructors create the handler and fetch the shared IHMain from the application
        // object. The cast requires the application context to be an IHApplication.
        mUpdateHandler = new UpdateHandler(this);
        mIHm = ((IHApplication) getContext().getApplicationContext()).getIHMain();
	}

	public IHWidget(Context context){
		super(context);
        mUpdateHandler = new UpdateHandler(this);
        mIHm = ((IHApplication) getContext().getApplicationContext()).getIHMain();
	}

    /**
     * First makes the icon view a square whose side is the widget's measured height. This happens
     * only when the height is positive and differs from the current layout height, so repeated
     * calls do not request layout again. When a device is set, it then picks the icon source from
     * preferences and passes it to the subclass's changeIcons variants.
     */
    protected void updateUIElements() {
        int h = computeHeight();
        ImageView iconView = (ImageView) findViewById(AppResources.IdRes.device_icon);
        if(iconView != null && h > 0 && iconView.getLayoutParams().height != h) {
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iconView.getLayoutParams().height = h;
            iconView.getLayoutParams().width = h;
            iconView.requestLayout();
        }
        // Choosing an icon needs the device's unique id, so without a device only the sizing above
        // is applied.
        if(this.mDevice == null) return;

        // Icon update in case it has been modified (or because it's a colored icon)
        SharedPreferences settings;
        settings = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        // The key is the device's unique id followed by _CUSTICON. A missing key yields -1, which
        // takes the default-icon branch.
        custIcon = settings.getInt(mDevice.getUniqueId()+"_CUSTICON", -1);

        switch (custIcon) {
            // Loads bitmaps for slots 0, 1 and 2. Slots 1 and 2 reuse the base bitmap when theirs
            // is absent, and nothing changes at all if the slot-0 bitmap is missing.
            case -2: {
                Bitmap bmpBase = IHUtils.loadCustomIcon(getContext(), mDevice.getUniqueId(),
                        0);
                if(bmpBase != null) {
                    changeIcons(bmpBase, 0);
                    Bitmap bmpDisabled = IHUtils.loadCustomIcon(getContext(), mDevice.getUniqueId(),
                            1);
                    if(bmpDisabled == null) bmpDisabled = bmpBase;
                    changeIcons(bmpDisabled, 1);
                    Bitmap bmpSelected = IHUtils.loadCustomIcon(getContext(), mDevice.getUniqueId(),
                            2);
                    if(bmpSelected == null) bmpSelected = bmpBase;
                    changeIcons(bmpSelected, 2);
                }
                break;
            }


            case -1:
                // Without a defaultIcon parameter, the subclass's getDefaultIconIdx supplies the
                // index, and that index is also stored in custIcon.
                if(mDevice == null || mDevice.getParam("defaultIcon") == null ) {
                    custIcon = getDefaultIconIdx();
                    assert (custIcon >= 0);
                    changeIcons(custIcon);
                }
                else {
                    String defIcon = mDevice.getParam("defaultIcon");

                    if(defIcon.startsWith("http://") || defIcon.startsWith("https://"))
                        changeIcons(defIcon);
                    else {
                        DefaultIconsTable.DefaultIcon lDefIcon = mIHm.mCurIcons.getDefaultIcon(mDevice.getParam("defaultIcon"));
                        if(lDefIcon != null) {
                            IHUtils.logDebug(TAG, "Default icon " + lDefIcon.list);
                            // Only table entries with a positive list value are drawn. The
                            // resource from IHMain.listIcon(list, 0) is decoded, scaled without
                            // filtering to the density's icon size, and used for slots 0, 1 and 2.
                            // An unknown key, or a list value of 0 or less, leaves the icon as it
                            // was.
                            if(lDefIcon.list > 0) {
                                int iconSize = IHUtils.getIconSizeForDensity(getContext());
                                Bitmap bmpBase = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
                                        IHMain.listIcon(lDefIcon.list, 0)), iconSize, iconSize, false);
                                changeIcons(bmpBase, 0);
                                changeIcons(bmpBase, 1);
                                changeIcons(bmpBase, 2);
                            }
                        }
                    }
                }
                break;

            default:
                changeIcons(custIcon);
                break;
        }
    }

	/**
	 * Stops observing the previous device before observing d, so the widget listens to only one
	 * device at a time. d must not be null, because addObserver is called on it. setupWidget runs
	 * first; updateUIElements then sizes and selects the icon.
	 */
	public void setDevice(IHDevice d) {
		if(this.mDevice != null) this.mDevice.deleteObserver(this);
		this.mDevice = d;
		this.mDevice.addObserver(this);
		setupWidget();
        updateUIElements();
	}

    /**
     * Re-reads the _CUSTICON preference into custIcon. It returns true for -2 and for any icon
     * index, and false only for -1 (unset). A device must be set.
     */
    protected boolean hasCustomIcon() {
        SharedPreferences settings;
        settings = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        custIcon = settings.getInt(mDevice.getUniqueId()+"_CUSTICON", -1);
	    return (custIcon == -1) ? false : true;
	}

    /**
     * Per-device _INVERTICON flag, false when it has never been stored.
     */
    protected boolean hasInvertedIcon() {
        SharedPreferences settings;
        settings = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        return settings.getBoolean(mDevice.getUniqueId()+"_INVERTICON", false);
    }

    public IHDevice getDevice() {
        return mDevice;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(mDevice != null) {
            mDevice.addObserver(this);
            updateWidget();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters before the superclass detach, so a widget off screen no longer queues update
        // messages.
        if(mDevice != null) mDevice.deleteObserver(this);
        super.onDetachedFromWindow();
    }

	@Override
	public void update(Observable arg0, Object arg1) {
		Message l_msg = new Message();
		mUpdateHandler.sendMessage(l_msg);
	}

	@Override
	public void setupWidget(){
        // Do nothing by default
	};

    /**
     * The message content is ignored; any message triggers a full updateWidget.
     */
    protected void handleMessage(Message msg) {
        updateWidget();
    }

	public void onItemClick(IHDevActivity c) {
		// Do nothing
	};

    /**
     * Shows the device name in italics when the status is unknown and the device sets its status
     * on the UI, and in normal type otherwise. Does nothing if the layout has no device_name view.
     */
    protected void handleUnknownStatus() {
        TextView mDevName = (TextView)findViewById(AppResources.IdRes.device_name);
        if(mDevName != null) {
            if(mDevice.isStatusUnknown() && mDevice.isSetStatusOnUI())
                mDevName.setTypeface(null, Typeface.ITALIC);
            else
                mDevName.setTypeface(null, Typeface.NORMAL);

        }
    }

    /**
     * Builds the top-level menu in this order: Details if IHMain enables the details popup,
     * Configuration unless the config is locked, then custom actions. With more than one action,
     * they sit behind an "other actions" item that opens its own dialog. Otherwise the actions are
     * added directly at top level.
     */
    public List<DialogItem> getRootMenuItems() {
        List<DialogItem> higherItems = new ArrayList<DialogItem>();

        // Display device details if enabled. Add "Details" button
        if(mIHm.showDeviceDetailsPopup()) {
            DialogItem detailsItem = new IconItem() {
                @Override
                public String getName(Context c) {
                    return c.getString(AppResources.StringRes.menu_details);
                }

                @Override
                public boolean onClick(IHDevActivity h, View anchorView) {
                    // Opens the details dialog for this widget and device, and records the view
                    // with AnalyticsTracker.
                    DetailsDialog mdlg = new DeviceDetailsDialog(h, IHWidget.this, IHWidget.this.mDevice);
                    AnalyticsTracker.getInstance().trackDeviceDetails(IHWidget.this.mDevice);
                    mdlg.show();
                    return true;
                }

                @Override
                public int getIconResource() {
                    return AppResources.DrawableRes.ic_info_outline_black_48dp;
                }
            };
            higherItems.add(detailsItem);
        }

        if(AppParameters.isConfigLocked(this.getContext()) == false) {
            DialogItem cfgItem = new IconItem() {
                @Override
                public String getName(Context c) {
                    return c.getString(AppResources.StringRes.menu_configuration_right);
                }

                @Override
                public boolean onClick(IHDevActivity h, View anchorView) {
                    List<DialogItem> listRes;
                    // If building the configuration items throws, the stack trace is printed and
                    // the click returns false, so no dialog opens.
                    try {
                        listRes = getConfigurationMenuItems();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        return false;
                    }
                    // The same adapter is used as both the list data and the click listener of the
                    // dialog.
                    DialogItemAdapter adapter = new DialogItemAdapter(anchorView, h, listRes);
                    AlertDialog.Builder builder = new AlertDialog.Builder(h);
                    builder.setTitle(AppResources.StringRes.menu_configuration).setAdapter(adapter, adapter);
                    builder.create().show();
                    return true;
                }

                @Override
                public int getIconResource() {
                    return AppResources.DrawableRes.ic_settings_black_48dp;
                }
            };
            higherItems.add(cfgItem);
        }

        // Only add the other actions item if there is more than 1 action
        if(this.mDevice.hasCustomActions()) {
            // Display a sub-menu with main actions
            if (this.mDevice.getCustomActions().size() > 1) {
                DialogItem actionsItem = new IconItem() {
                    @Override
                    public String getName(Context c) {
                        return c.getString(AppResources.StringRes.menu_otheractions_right);
                    }

                    @Override
                    public boolean onClick(IHDevActivity h, View anchorView) {
                        List<DialogItem> listRes;
                        try {
                            listRes = getCustomActionsMenuItems();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            return false;
                        }
                        DialogItemAdapter adapter = new DialogItemAdapter(anchorView, h, listRes);
                        AlertDialog.Builder builder = new AlertDialog.Builder(h);
                        // Unlike the configuration dialog, this list has an explicit Close button
                        // that only dismisses it.
                        builder.setTitle(AppResources.StringRes.menu_otheractions).setAdapter(adapter, adapter).setNeutralButton(AppResources.StringRes.menu_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                        return true;
                    }

                    @Override
                    public int getIconResource() {
                        return AppResources.DrawableRes.ic_code_black_48dp;
                    }
                };

                higherItems.add(actionsItem);
            }
            else{
                // Display action in top level
                higherItems.addAll(getCustomActionsMenuItems());
            }
        }

        return higherItems;
    }

    /**
     * Returns the favorite, hidden, icon and custom-name items in that order. A voice item is
     * appended only for IVoiceControllable devices and only when AppParameters.lazyLoadingEnabled
     * is set.
     */
    public List<DialogItem> getConfigurationMenuItems() {
        List<DialogItem> configItems = new ArrayList<DialogItem>();

        // Favorite
        DialogItem favItem = new IconCheckableItem() {
            @Override
            public String getName(Context c) {
                return c.getString(AppResources.StringRes.menu_favdevice);
            }
            @Override
            public int getIconResource() { return AppResources.DrawableRes.ic_star_black_48dp; }

            @Override
            public boolean isChecked(Context c, View ctxView) {
                return IHWidget.this.mDevice.isFavorite();
            }

            @Override
            public boolean onClick(IHDevActivity h, View ctxView) {
                // Toggles favorite status. The device id is removed from or appended to the
                // FAV_DEVICES string list, and the device flag is flipped. The list is then saved,
                // the activity is told to refresh, and analytics receives the new state.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(h);
                ArrayList<String> lFav = IHUtils.loadStringList(h, settings, "FAV_DEVICES");
                if (IHWidget.this.mDevice.isFavorite()) {
                    lFav.remove(IHWidget.this.mDevice.getUniqueId());
                    IHWidget.this.mDevice.setFavorite(false);
                } else {
                    lFav.add(IHWidget.this.mDevice.getUniqueId());
                    IHWidget.this.mDevice.setFavorite(true);
                }
                IHUtils.saveStringList(h, settings, "FAV_DEVICES", lFav);
                h.notifyDataChanged();
                AnalyticsTracker.getInstance().trackFavorite(IHWidget.this.mDevice, IHWidget.this.mDevice.isFavorite());
                return true;
            }
        };
        configItems.add(favItem);

        // Hidden
        DialogItem hiddenItem = new IconCheckableItem() {
            @Override
            public String getName(Context c) {
                return c.getString(AppResources.StringRes.menu_hidedevice);
            }
            @Override
            public int getIconResource() { return AppResources.DrawableRes.ic_visibility_off_black_48dp; }
            @Override
            public boolean isChecked(Context c, View ctxView) { return IHWidget.this.getDevice().isHidden(); }
            @Override
            public boolean onClick(IHDevActivity h, View ctxView) {
                // Same toggle as favorite, applied to the HIDDEN_DEVICES list. Here a failure in
                // notifyDataChanged is caught and printed, so the analytics call still runs after
                // the list has been saved.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(h);
                ArrayList<String> lHidden= IHUtils.loadStringList(h, settings,
                        "HIDDEN_DEVICES");
                if (IHWidget.this.mDevice.isHidden() == true) {
                    lHidden.remove(IHWidget.this.mDevice.getUniqueId());
                    IHWidget.this.mDevice.setHidden(false);
                } else {
                    lHidden.add(IHWidget.this.mDevice.getUniqueId());
                    IHWidget.this.mDevice.setHidden(true);
                }
                IHUtils.saveStringList(h, settings, "HIDDEN_DEVICES",
                        lHidden);
                try {
                    h.notifyDataChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AnalyticsTracker.getInstance().trackHide(IHWidget.this.mDevice, IHWidget.this.mDevice.isHidden());
                return true;
            }
        };

        configItems.add(hiddenItem);

        // Icon
        DialogItem iconItem = new IconItem() {
            @Override
            public String getName(Context c) {
                return c.getString(AppResources.StringRes.menu_changeicon);
            }
            @Override
            public int getIconResource() { return AppResources.DrawableRes.ic_image_black_48dp; }
            @Override
            public boolean onClick(IHDevActivity h, View ctxView) {
                try {
                   // The chooser needs a DetailedHAActivity. If h is another IHDevActivity, the
                   // cast throws and the failure is logged as a warning rather than propagated.
                   IconChooserDialog l_dlg = new IconChooserDialog((DetailedHAActivity) h, IHWidget.this);
                    l_dlg.show();
                } catch (Exception e2) {
                    IHUtils.logWarningWithThrowable(TAG, "Could not start IconChooserDialog", e2);
                }
                return true;
            }
        };

        configItems.add(iconItem);

        DialogItem nameItem = new IconItem() {
            @Override
            public String getName(Context c) {
                return c.getString(AppResources.StringRes.menu_setcustomname);
            }
            @Override
            public int getIconResource() { return AppResources.DrawableRes.ic_mode_edit_black_48dp;
            }
            @Override
            public boolean onClick(IHDevActivity h,  View ctxView) {
                new CustomNameDialog(h, mDevice).show();
                return true;
            }
        };

        configItems.add(nameItem);

        // Voice control
        if((mDevice instanceof IVoiceControllable) &&
           (AppParameters.lazyLoadingEnabled == true)) {
            DialogItem voiceItem = new IconItem() {
                @Override
                public String getName(Context c) {
                    return c.getString(AppResources.StringRes.menu_customizevoice);
                }

                @Override
                public boolean onClick(IHDevActivity h, View ctxView) {
                    VoiceRecoManager.showCustomizeVoiceDialog(h,IHWidget.this.mDevice);
                    return true;
                }

                @Override
                public int getIconResource() {
                    return AppResources.DrawableRes.ic_mic_black_48dp;
                }
            };
            configItems.add(voiceItem);
        }

        return configItems;
    }

    /**
     * Creates one menu item per custom action, in the device's list order. Clicking an item
     * launches that action on the device.
     */
    private List<DialogItem> getCustomActionsMenuItems() {
        List<DialogItem> listRes = new ArrayList<DialogItem>();
        for(final CustomAction action : this.mDevice.getCustomActions()) {
            DialogItem otherItem = new IconItem() {
                @Override
                public String getName(Context c) {
                    // Uses the action's literal name when set, and falls back to its string
                    // resource otherwise.
                    return (action.getName() != null) ? action.getName() : c.getString(action.getNameResource());
                }

                @Override
                public boolean onClick(IHDevActivity h, View anchorView) {
                    IHWidget.this.mDevice.launchCustomAction(action);
                    return true;
                }

                @Override
                public int getIconResource() {
                    return AppResources.DrawableRes.ic_code_black_48dp;
                }
            };
            listRes.add(otherItem);
        }

        return listRes;
    }



    /**
     * Measures the widget with UNSPECIFIED specs on both axes, so the result is the height its
     * content asks for with no parent limit. This call replaces the widget's current measured
     * dimensions.
     */
    protected int computeHeight() {
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return getMeasuredHeight();
    }

    //
    // ICustomDetailsHandler
    //
    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        // Ordered label-to-value map shown as extra details. The battery entry is added only when
        // the level is 0 or more; for example, 85 becomes "85%".
        LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();

        // Battery level
        Integer bLvl = mDevice.getBatteryLevel();
        if(bLvl >= 0)
            map.put(getResources().getString(AppResources.StringRes.menu_batterylevel), bLvl + "%");

        return map;
    }

    //
    // Overridable methods
    //

    public abstract void updateWidget();
    /**
     * changeIcons(int) receives an icon index from preferences or from getDefaultIconIdx. The
     * Bitmap variant sets slot mCurrent, and updateUIElements uses slots 0, 1 and 2.
     */
    public abstract void changeIcons(int mCurrent);
    public abstract void changeIcons(String iconURL);
    protected abstract int getDefaultIconIdx();
    public abstract void changeIcons(final Bitmap original, final int mCurrent);
}
