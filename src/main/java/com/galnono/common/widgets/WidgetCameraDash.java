/*
 * Shows a dashboard tile for a camera device: a periodically refreshed snapshot in a
 * SnapImageView2, or just an icon when the camera reports no snapshot capability. setupWidget
 * wires everything once. It finds the three child views, deletes a leftover image file and
 * attaches a listener that marks download errors on the device-name title and hands each refreshed
 * bitmap back to the DevCamera. It then shows the disk-cached bitmap and starts refreshing when
 * the widget sits on the current page. Later, focus callbacks start and stop refreshing, the
 * configuration menu stores a chosen rate under the "refresh" parameter, and detaching drops the
 * image view.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.camera.CameraImageListener;
import com.galnono.common.camera.CameraUtils;
import com.galnono.common.camera.SnapImageView2;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.List;

/**
 * Widget for cameras (Dashboard view).
 */
public class WidgetCameraDash extends IHDashDeviceWidget {
    private static final String TAG = "IH_WidgetCameraDash";
    public static int WIDGET_LAYOUTRESOURCE = R.layout.widget_camera_dash;
    public static int WIDGET_DESCRIPTION = R.string.widget_camera_dash_desc;

    /**
     * Key in mParams holding the refresh rate as a decimal string; both setup and the menu read it
     * back with Integer.parseInt.
     */
    private static final String PARAM_REFRESH = "refresh";

    /**
     * These three child views are looked up in setupWidget. imgCamera is set back to null on
     * detach, which is why later methods test it before use.
     */
    private SnapImageView2 imgCamera;
    private ProgressBar progress;
    private ImageView iconCamera;

    // true if the camera image is displayed (i.e. if we don't only have the icon)
    boolean isCameraVisible = false;
    // true if some camera error occurred (so we have displayed a warning on the widget)
    boolean isImageError = false;


    public WidgetCameraDash(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public void updateWidget() {

    }

    /**
     * mSetupDone makes a second call a no-op, so listeners and the refresh cycle are attached only
     * once per widget.
     */
    @Override
    public void setupWidget() {

        // return now if setup already done.
        if (mSetupDone) return;

        super.setupWidget();

        // A null device casts to null and skips the camera block below; validateDevice admits only
        // DevCamera instances, so the cast matches what the widget accepts.
        final DevCamera cam = (DevCamera)mDevice;

        imgCamera = (SnapImageView2)findViewById(R.id.img_camera);
        progress = (ProgressBar)findViewById(R.id.img_progress);
        iconCamera = (ImageView)findViewById(R.id.icon);

        // Demo mode shows a bundled picture instead of a live feed and skips the disk cache later.
        if(isDemoMode) {
            imgCamera.setImageResource(R.drawable.room_desk);
            cameraVisible(true);

            // Add a grayscale filter to the picture
            ColorMatrix mat = new ColorMatrix(
                    new float[] {
                            0.33f, 0.33F, 0.33F, 0, 0,
                            0.33f, 0.33F, 0.33F, 0, 0,
                            0.33f, 0.33F, 0.33F, 0, 0,
                            0, 0, 0, 1, 0
                    });
            // Each output colour channel is a third of R+G+B and alpha is kept, so a pixel (90,
            // 150, 60) becomes roughly (99, 99, 99).
            ColorFilter filter = new ColorMatrixColorFilter(mat);
            imgCamera.setColorFilter(filter);
        }

        // Erase current disk file, potentially coming from the old disk cache module
        File prevDiskFile = getOldDiskFile();
        // getOldDiskFile returns null when there is no device, and the boolean result of delete is
        // ignored.
        if (prevDiskFile != null && prevDiskFile.exists()) prevDiskFile.delete();

        // images
        if (imgCamera != null) {
            // Long presses on the image and the icon are re-sent to the widget itself, so the
            // widget's own long-click handling runs even though the child view consumes the event.
            imgCamera.setDrawingCacheEnabled(true);
            imgCamera.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    WidgetCameraDash.this.performLongClick();
                    return true;
                }
            });
        }

        if (iconCamera != null) {
            iconCamera.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    WidgetCameraDash.this.performLongClick();
                    return true;
                }
            });
        }

        if (cam != null){

            // Without snapshot capability only the icon shows; no image listener, disk load or
            // refresh cycle is set up.
            if( !cam.getSnapshotCapability() ){
                progress.setVisibility(GONE);
                imgCamera.setVisibility(GONE);
                iconCamera.setVisibility(VISIBLE);
            } else {
                // Registers the camera as the image source together with callbacks for each
                // download result and each refreshed bitmap.
                imgCamera.setCameraSource(cam, cam.getNoRefresh(), new CameraImageListener() {
                    @Override
                    public void cameraImageInProgress(boolean inProgress) {
                    }

                    @Override
                    public void cameraImageDownloaded(boolean success) {
                        // The title is restored only when the previous state was an error, so a
                        // run of successful downloads rewrites the text once.
                        if (success) {

                            WidgetCameraDash.this.cameraVisible(true);

                            // Clear error icon if any
                            if (isImageError) {
                                isImageError = false;
                                TextView ntv = (TextView) findViewById(R.id.device_name);
                                if (ntv != null) {
                                    ntv.setTypeface(null, Typeface.NORMAL);
                                    ntv.setText(mDevice.getName());
                                }
                            }
                        } else {
                            // isImageError makes the italic warning title get written once per
                            // failure streak rather than on every failed download.
                            if (!isImageError) {
                                isImageError = true;
                                // Add error icon
                                TextView ntv = (TextView) findViewById(R.id.device_name);
                                if (ntv != null) {
                                    ntv.setTypeface(null, Typeface.ITALIC);
                                    ntv.setText(WidgetCameraDash.this.getContext().getString(R.string.msg_errupdating, mDevice.getName()));
                                }
                            }
                        }

                    }

                    // Each refreshed frame is stored on the device as its last bitmap.
                    @Override
                    public void onRefreshedImage(Bitmap bitmap) {
                        IHUtils.logDebug(TAG, mDevice.getName() + " refreshed bitmap !");

                        // Tell the device the last downloaded bitmap.
                        if (mDevice != null) ((DevCamera) mDevice).setLastBitmap(bitmap);
                    }
                });

                // Try loading from disk first, then try loading from the network
                loadFromDiskCache();

                // Start refreshing auto only if widget is on active page.
                String rateParam = mParams.get(PARAM_REFRESH);
                // With no saved "refresh" parameter the image view keeps the rate it already has.
                if (rateParam != null) {
                    imgCamera.setRefreshRate(Integer.parseInt(rateParam));
                }
                // Refreshing starts now only when the page index is -1 or equals the dashboard's
                // current page. Widgets on other pages wait for onWidFocusGet.
                DashboardActivity act = (DashboardActivity) activity;
                int myPage = getDashPageIndex();
                if (myPage == -1 || myPage == act.getCurrentPageIndex()) {
                    imgCamera.startRefreshing();
                }
            }

            // The image and the icon open the same camera screen. When createCameraIntent returns
            // null nothing happens, and the action is tracked only when an intent is actually
            // launched.
            imgCamera.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = CameraUtils.createCameraIntent(activity, cam);
                    if (myIntent != null) {
                        trackWidgetAction();

                        activity.startActivity(myIntent);
                    }
                }
            }); // onClickListener
            iconCamera.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = CameraUtils.createCameraIntent(activity, cam);
                    if (myIntent != null) {
                        trackWidgetAction();

                        activity.startActivity(myIntent);
                    }
                }
            }); // onClickListener
        }
    }

    /**
     * Camera image becomes visible.
     * @param vis true if visible, false if become invisible.
     */
    private void cameraVisible(boolean vis) {
        // With vis true the spinner and icon are hidden and the image is shown. With false the
        // spinner is shown and the image hidden, while the icon keeps its current visibility.
        progress.setVisibility(vis ? GONE : VISIBLE);
        imgCamera.setVisibility(vis ? VISIBLE : GONE);
        if (vis) iconCamera.setVisibility(GONE);
        isCameraVisible = true;
    }

    /**
     * Add camera widget-specific options to the menu.
     */
    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        // The parent's menu list is extended with a refresh-rate entry, and the same list is
        // returned.
        List<DialogItem> parentItems = super.getConfigurationMenuItems();

        // Set refresh rate
        parentItems.add(new IconItem() {
            @Override
            public String getName(Context c) {
                return c.getString(R.string.menu_setcamrefresh);
            }
            @Override
            public boolean onClick(IHDevActivity activity, View widgetView) {
                final DashboardActivity act = (DashboardActivity)activity;

                // Select new refresh rate.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(WidgetCameraDash.this.getContext());
                builder.setTitle(R.string.refreshdelay);

                // Get current refresh rate, and determine corresponding index
                int idx = 3; // default index
                // camrefreshrates (labels) and camrefreshrates_values are parallel arrays. The
                // stored rate is matched against the values to preselect its label; if the stored
                // value equals the third value, idx becomes 2. A rate not in the array leaves the
                // default index 3.
                String params = mParams.get(PARAM_REFRESH);
                if (params != null) {
                    Integer curRate = Integer.parseInt(params);
                    String[] rateValues = getResources().getStringArray(R.array.camrefreshrates_values);
                    for (int r = 0; r < rateValues.length; r++) {
                        if (curRate.equals(Integer.parseInt(rateValues[r]))) {
                            idx = r;
                            break;
                        }
                    }
                }

                // The clicked label index is used directly into the values array, so both arrays
                // must share length and order.
                builder.setSingleChoiceItems(R.array.camrefreshrates, idx, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] rateValues = WidgetCameraDash.this.getResources().getStringArray(R.array.camrefreshrates_values);

                        // The rate is saved into the widget definition found by id before all
                        // pages are saved. If no definition is found, an error is logged, but the
                        // pages are still saved and the new rate is still applied to the live
                        // view.
                        DashWidgetDef wd = act.findWidgetDefById(WidgetCameraDash.this.id);
                        if (wd != null) {
                            wd.params.put(PARAM_REFRESH, rateValues[which]);
                        }
                        else IHUtils.logError(TAG, "Could not save refresh pref");
                        act.saveAllPages();

                        if (imgCamera != null) {
                            imgCamera.setRefreshRate(Integer.parseInt(rateValues[which]));
                        }
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                return true;
            }

            @Override
            public int getIconResource() {
                return R.drawable.ic_refresh_black_48dp;
            }
        }); // Add 'set refresh' icon


        return parentItems;
    }

    /**
     * Focus changes start and stop the refresh cycle; the null test covers a widget already
     * detached.
     */
    @Override
    public void onWidFocusGet() {
        if (imgCamera != null) {
            imgCamera.startRefreshing();
        }
    }

    @Override
    public void onWidFocusLost() {
        if (imgCamera != null) {
            imgCamera.stopRefreshing();
        }
    }

    /**
     * Load previous bitmap from disk cache, parse and display it.
     */
    private void loadFromDiskCache() {

        // Demo widgets and widgets without a device never read the disk cache.
        if (mDevice == null || isDemoMode()) return;

        File cacheFile = ((DevCamera) mDevice).getDiskCacheFile();

        try {
            if (cacheFile.exists()) {
                // Check if previous potential file requests are in progress, and cancel them (otherwise, they could override our new picture).
                if (imgCamera != null) {
                    IHUtils.logDebug(TAG, "Loading from disk : " + mDevice.getName() + " - " + cacheFile.getName());
                    // The image view is cast to a Picasso Target to cancel its queued request.
                    mIHm.getDashPicassoDownloader().cancelRequest((Target) imgCamera);

                    imgCamera.setImageBitmap(BitmapFactory.decodeFile(cacheFile.getPath()));
                    cameraVisible(true);
                }
            }
        }catch(Exception ex){
            // Any exception while reading, cancelling or decoding is logged as a warning instead
            // of propagating out of setupWidget.
            IHUtils.logWarningWithThrowable(TAG, "Error while loading from disk", ex);
        }
    }

    // Return the old disk cache file.
    @Deprecated
    private File getOldDiskFile() {
        // The file name is built from the widget id, so an id of 12 gives 12_dashimg.png in the
        // app's files directory.
        if (mDevice == null) return null;
        File basedir = mIHm.getContext().getApplicationContext().getFilesDir();
        return new File(basedir, id + "_dashimg.png");
    }

    /**
     * Detach the picasso object, in order to make it availabe for gc.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (imgCamera != null) {
            // The listener is cleared before the reference is dropped; after this, every method
            // guarded by imgCamera != null skips its work.
            imgCamera.setListener(null);
            imgCamera = null;
        }
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        // Only DevCamera instances pass; null fails the instanceof test and returns false.
        return device instanceof DevCamera;
    }

    @Override
    public void enterEditMode(OnTouchListener editController) {
        // In edit mode the image no longer reacts to taps or long presses, so it neither opens the
        // camera nor forwards long clicks.
        if (imgCamera != null) {
            imgCamera.setClickable(false);
            imgCamera.setLongClickable(false);
        }
        super.enterEditMode(editController);
    }
}
