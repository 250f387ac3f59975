/*
 * Shows one element of a virtual device as a dashboard slider and sends the chosen level to the
 * device. The element is picked by id: configure() lists the device's elements whose type is 2,
 * stores the chosen id as a widget parameter, and setupWidget() reads it back into mLabelId.
 * setupWidget() and updateWidget() both look the element up to cache its name and current value.
 * The seek bar listener uses that cache to confirm and send a new level, or to restore the old one
 * on cancel.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevVirtual;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;

import java.util.List;

/**
 * Dashboard widget controlling one slider element of a virtual device.
 */
public class WidgetVirtualDash4 extends IHDashDeviceWidget implements ICustomizableIcon, IWidgetConfigurable {

    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_virtual_dash_4;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_virtual_dash4;

    /**
     * Key under which the chosen element id is kept in the widget parameters; configure() writes
     * it and setupWidget() reads it.
     */
    private static final String PARAM_VIRTUALDASH4ID = "elementid";
    /**
     * Name and current value of the matched element, refreshed by setupWidget() and
     * updateWidget(); both stay null until an element id matches, and keep their last values when
     * none does.
     */
    private String VirtualName;
    private String VirtualCurrentValue;
    private DevVirtual devVirt ;

    /**
     * Chosen element id; null until a parameter or a dialog choice supplies one, and a null id
     * never matches any element.
     */
    private String mLabelId = null ;

    /**
     * Constructor.
     * @param context
     * @param attrs
     */
    public WidgetVirtualDash4(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     * @param context
     */
    public WidgetVirtualDash4(Context context) {
        this(context, null);
    }

    @Override
    public void setDevice(IHDevice dev) {
        super.setDevice(dev);
        // The cast reads mDevice after the superclass call, and a device that is not a DevVirtual
        // throws ClassCastException here.
        devVirt = (DevVirtual) mDevice ;
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        // With no stored parameter, mLabelId keeps whatever it held before.
        if ( mParams.get(PARAM_VIRTUALDASH4ID) != null) {
        	mLabelId = mParams.get(PARAM_VIRTUALDASH4ID);
        }

        if (!isDemoMode()) {
            DashboardActivity dActivity = (DashboardActivity)activity ;

            // Find the configured slider element
            if (devVirt != null){
                for (DevVirtual.VirtualElement e : devVirt.getElements()) {

                    // The id is compared ignoring case, and the loop stops at the first match.
                    if (e.getId().equalsIgnoreCase(mLabelId)){
                        VirtualName = e.getName();
                        VirtualCurrentValue = e.getValue();
                        break;
                    }
                }
            }
            SeekBar sb = (SeekBar) findViewById(AppResources.IdRes.VirtualSeekBar);
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                    // VirtualName is non-null only after an element matched, so an unconfigured or
                    // unmatched widget shows an error toast instead of sending a value.
                    if(VirtualName != null){
                        askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()+" - " + VirtualName), new IDashAction() {
                            @Override
                            public void performAction() {
                                trackWidgetAction();
                                // The level sent is read when the action runs, so it is the bar's
                                // position once the confirmation step completes.
                                devVirt.setDimValueFromUI(VirtualName, seekBar.getProgress());
                                Toast.makeText(getContext(), getContext().getString(AppResources.StringRes.toast_dimmer, mDevice.getName(), seekBar.getProgress()), Toast.LENGTH_SHORT).show();

                            }

                            @Override
                            public void cancelAction() {
                                // On cancel the bar snaps back to the cached value, which must
                                // parse as an int; for example, a cached "40" moves the bar back
                                // to 40.
                                seekBar.setProgress(Integer.parseInt(VirtualCurrentValue));
                            }
                        });
                    }else{
                        // The error toast uses the application context taken from the hosting
                        // activity.
                        Toast.makeText(activity.getApplicationContext(), AppResources.StringRes.widget_virtual_dash4_error, Toast.LENGTH_LONG).show();

                    }



                }
            });



        }
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        List<DialogItem> rval = super.getConfigurationMenuItems();

        // Adds a menu entry that opens the element chooser dialog.
        rval.add(new IconItem() {
            @Override
            public String getName(Context ctx) {
                return ctx.getString(AppResources.StringRes.menu_choosevirtualslider);
            }

            @Override
            public boolean onClick(IHDevActivity ctx, View itemView) {
                configure();
                return true;
            }

            @Override
            public int getIconResource() {
                return AppResources.DrawableRes.ic_iso_black_48dp;
            }
        });


        return rval;
    }


    @Override
    public void updateWidget() {
        // With no virtual device, nothing is refreshed, including the shared UI elements.
        if (devVirt != null){
            for (DevVirtual.VirtualElement e : devVirt.getElements()) {
                if (e.getId().equalsIgnoreCase(mLabelId)){
                    VirtualName = e.getName();
                    VirtualCurrentValue = e.getValue();
                    break;
                }
            }
            SeekBar sb = (SeekBar) findViewById(AppResources.IdRes.VirtualSeekBar);
            // The bar only moves when a value is cached, so an unmatched element leaves it where
            // it was.
            if (VirtualCurrentValue != null) {
                sb.setProgress(Integer.parseInt(VirtualCurrentValue));
            }
            updateUIElements();
        }



    }

    /*
     * Change the widget icon from an image URI. Only index 0 is used.
     */
    @Override
    public void changeIcons(Uri imageUri, int index) {

        // Skips work when the icon is unchanged; only index 0 is drawn, into the primary icon
        // view.
        if (!iconUnChanged(imageUri, index)) {
            // Get the primary icon view
            ImageView iconView = (ImageView) findViewById(AppResources.IdRes.icon);

            // Check any of the views was found
            if (iconView != null) {
                // Replace existing icons
                if (index == 0) {
                    mIHm.getDashIconsPicassoDownloader().load(imageUri).noFade().into(iconView);
                }
            }
        }
    }

    /*
     * Change the widget icon from an icon index.
     */
    @Override
    public void changeIcons(int iconIdx) {

        if (!iconUnChanged(iconIdx)) {
            // Get the primary icon view
            ImageView iconView = (ImageView) findViewById(AppResources.IdRes.icon);

            // Check if we actually found it
            if (iconView != null) {
                // Loads the dash variant of the icon index through the shared Picasso downloader,
                // without a fade.
                mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(iconIdx, 0)).noFade().into(iconView);
            }
        }
    }

    @Override
    public void changeIconDefault() {
        // Precedence is a custom image, then a custom URL, then the theme's default virtual-device
        // dash icon.
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_VIRTUAL.dash);
        }
    }

    /**
     * Counts elements whose type is 2; configure() uses the count to size its arrays, so both must
     * apply the same filter.
     */
    public int getSizeElement(){
        int cpt = 0;
        if (devVirt != null){
            for (DevVirtual.VirtualElement e : devVirt.getElements()) {

                if (e.getType() == 2)
                    cpt++;
            }
        }
       return cpt;
    }


    @Override
    public void configure() {
        // Both arrays are filled in one pass in the same order, so a dialog index maps straight to
        // an id; for elements of types 1, 2, 2 the arrays have length 2 and index 0 is the second
        // element.
        final String[] items = new String[getSizeElement()];
        final String[] LabelsId = new String[getSizeElement()];
        int i = 0;

        if (devVirt != null){
            for (DevVirtual.VirtualElement e : devVirt.getElements()) {

                if (e.getType() == 2) {
                    // Each entry shows the element's name followed by its caption in parentheses.
                    items[i] = e.getName() + " : (" + e.getCaption() + ")";
                    LabelsId[i] = e.getId();
                    i++;
                }

            }
        }


        AlertDialog.Builder dBuilder = new AlertDialog.Builder(this.getContext());

        dBuilder.setTitle(AppResources.StringRes.menu_choosevirtualslider);
        dBuilder.setIcon(AppResources.DrawableRes.ic_iso_black_48dp);
        dBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Looks the chosen id up by the position that the dialog reports.
                mLabelId = LabelsId[item];
                // Save the new configuration into the custom parameters map
                setDashWidgetParam(PARAM_VIRTUALDASH4ID, mLabelId);

                // Saving and reloading the dashboard applies the new parameter, which
                // setupWidget() reads back into mLabelId.
                saveAndReloadDashDefs();
                dialog.dismiss();
            }
        });

        // Close button
        dBuilder.setNeutralButton(AppResources.StringRes.menu_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Close the dialog
                dialog.dismiss();
            }
        });

        AlertDialog dialog = dBuilder.create();
        dialog.show();

    }

    /**
     * Checks if the widget is actionable.
     *
     * @return true when the widget is actionable and should respond to user
     */
    @Override
    public boolean isActionWidget() {
        // The widget always reports itself as actionable.
        return true;
    }

    @Override
    public void enterEditMode(View.OnTouchListener handler) {

        // The seek bar is disabled before edit mode starts, so dragging the widget cannot also
        // change the level.
        SeekBar mLightLevel = (SeekBar) findViewById(AppResources.IdRes.VirtualSeekBar);
        if (mLightLevel != null) {
            mLightLevel.setEnabled(false);
        }

        super.enterEditMode(handler);
    }

}
