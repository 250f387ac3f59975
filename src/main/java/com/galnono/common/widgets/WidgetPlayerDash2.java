/*
 * Renders a media player device as a dashboard tile: a seek bar, title, artist, elapsed and total
 * time, and a thumbnail loaded with Picasso, plus a replaceable icon. setDevice keeps a
 * DevPlayer-typed reference that the listeners and updateWidget read, so it has to run before
 * either. setupWidget wires input only outside demo mode: releasing the seek bar sends the new
 * position to the device, tapping the tile opens a configured external app or the player dialog,
 * and a long press goes to the widget's own long-click handling. updateWidget refreshes every view
 * from the device and reloads the thumbnail only when its URL changes.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevPlayer;
import com.galnono.common.devices.IHDevice;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

public class WidgetPlayerDash2 extends IHDashDeviceWidget implements ICustomizableIcon {

    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_player_dash2;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_player_dash2_desc;

    private static final String TAG = "IH_WidgetPlayerDash2";
    private DevPlayer devPly;
    /**
     * Last thumbnail URL applied. Because it starts empty, an empty thumbnail on the first update
     * loads nothing, while any non-empty URL differs from it and triggers a load.
     */
    private String lastImage = "";

    public WidgetPlayerDash2(Context context) {
        this(context, null);
    }

    public WidgetPlayerDash2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setDevice(IHDevice ihDevice) {
        super.setDevice(ihDevice);
        // The cast requires a DevPlayer; any other device type throws ClassCastException here
        // rather than later inside the listeners.
        this.devPly = (DevPlayer) this.mDevice;
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        // In demo mode no listeners are attached, so the tile does not react to taps or seeking.
        if (!isDemoMode()) {
            final DashboardActivity act = (DashboardActivity) this.activity;
            SeekBar playerBar = (SeekBar) this.findViewById(AppResources.IdRes.playerbar);
            if (playerBar != null) {
                playerBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // Drag movement is not forwarded; only the final position on release is sent.
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Progress is in the same units as getTotalTimeValue because the bar's max
                        // comes from it. The released value is sent as a double and echoed in a
                        // toast through formatMediaTime.
                        devPly.setPlayerProgressValueFromUI((double) seekBar.getProgress());
                        Toast.makeText(activity.getApplicationContext(), "Position : " + IHUtils.formatMediaTime((double) seekBar.getProgress()), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            View mainWidget = this.findViewById(AppResources.IdRes.dashwidgetplayer);
            if (mainWidget != null) {
                mainWidget.setOnClickListener(new OnClickListener() {
                    public void onClick(View vv) {
                        if (mDevice != null) {
                            // An installed package named by this device parameter takes priority
                            // over the dialog. A missing, empty or uninstalled package falls
                            // through to the player dialog.
                            String launchPkg = mDevice.getParam("launchapp_android");
                            if (launchPkg != null && launchPkg.length() > 0) {
                                if (IHUtils.isPackageInstalled(activity, launchPkg)) {
                                    activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage(launchPkg));
                                    return;
                                }
                            }
                        }
                        PlayerDeviceDialog playerDialog = new PlayerDeviceDialog(activity, devPly);
                        try {
                            // A failure to show the dialog is only printed, so the tap has no
                            // visible effect.
                            playerDialog.show();
                        } catch (Exception e)  {
                            e.printStackTrace();
                        }
                    }
                });

                mainWidget.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Routes the inner view's long press to this widget's own long-click
                        // handling and returns its result.
                        return performLongClick();
                    }
                });
            }
        }
    }

    @Override
    public void updateWidget() {
        // With no device the views keep their current content, and only updateUIElements runs.
        if (devPly != null) {
            TextView title, artist;
            ImageView imgThumb;
            String titleVal, artistVal, imgSmall;
            Double totalTime, currentTime;
            SeekBar playerBar = (SeekBar) this.findViewById(AppResources.IdRes.playerbar);

            totalTime = devPly.getTotalTimeValue();
            currentTime = devPly.getCurrentTimeValue();

            // Times are truncated to int for the bar. For example, a total of 245.7 and a current
            // time of 60.9 give max 245 and progress 60.
            playerBar.setMax(totalTime.intValue());
            playerBar.setProgress(currentTime.intValue());

            title = (TextView) this.findViewById(AppResources.IdRes.playertitle);
            artist = (TextView) this.findViewById(AppResources.IdRes.playerartist);
            imgThumb = (ImageView) this.findViewById(AppResources.IdRes.imageView);

            titleVal = devPly.getTitle();
            artistVal = devPly.getArtist();
            // A null or empty artist hides the artist line entirely instead of leaving a blank
            // row.
            if (artistVal != null && !artistVal.equals("")) {
                artist.setVisibility(View.VISIBLE);
                artist.setText(artistVal);
            } else {
                artist.setVisibility(View.GONE);
            }
            // A null or empty title falls back to the localized unknown string.
            title.setText((titleVal == null || titleVal.equals("")) ? activity.getString(AppResources.StringRes.unknown) : titleVal);

            TextView tv = (TextView) findViewById(AppResources.IdRes.progressplayer);
            // Shows the position as "current / total", each part formatted by formatMediaTime.
            tv.setText(IHUtils.formatMediaTime(devPly.getCurrentTimeValue()) + " / " + IHUtils.formatMediaTime(devPly.getTotalTimeValue()));

            imgSmall = devPly.getThumbnail();
            // Reloads only when the thumbnail URL differs from the last one applied. A null URL
            // leaves both the image and lastImage untouched.
            if (this.lastImage != null && imgSmall != null && !this.lastImage.equals(imgSmall)) {
                this.lastImage = imgSmall;
                IHUtils.logDebug(TAG, "Updating thumb image to " + imgSmall);
                if (!imgSmall.equals("")) {
                    // The spinner stays visible until Picasso reports success or error.
                    final ProgressBar pb = (ProgressBar) this.findViewById(AppResources.IdRes.progressbar);
                    pb.setVisibility(View.VISIBLE);
                    try {
                        Picasso.with(getContext()).load(imgSmall).centerInside().fit().into(imgThumb,
                                new Callback() {
                                    public void onSuccess() {
                                        pb.setVisibility(View.GONE);
                                    }

                                    // On a failed download the default player drawable is loaded
                                    // instead.
                                    public void onError() {
                                        pb.setVisibility(View.GONE);
                                        try {
                                            Picasso.with(getContext()).load(AppResources.DrawableRes.wid2_player).centerInside().fit().into(imgThumb);
                                        } catch (Exception e) {
                                            IHUtils.logWarningWithThrowable(TAG, "Could not load image", e);
                                        }
                                    }
                                }
                        );
                    } catch (Exception e) {
                        // If starting the load throws, the default drawable is set directly on the
                        // image view.
                        IHUtils.logWarningWithThrowable(TAG, "Error setting picasso thumb", e);
                        imgThumb.setImageResource(AppResources.DrawableRes.wid2_player);
                    }
                } else {
                    // An empty URL switches to the default drawable and bypasses Picasso's memory
                    // cache for both reading and writing.
                    Picasso.with(getContext()).load(AppResources.DrawableRes.wid2_player).memoryPolicy(
                            MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).centerInside().fit().into(imgThumb);
                }
            }
        }
        // Runs on every call, including when no device is set.
        updateUIElements();
    }

    @Override
    public void changeIcons(Uri image, int state) {
        // Skipped when iconUnChanged reports the same image and state. Only state 0 draws a custom
        // image; other states are ignored.
        if (!this.iconUnChanged(image, state)) {
            ImageView iconImage = (ImageView) this.findViewById(AppResources.IdRes.icon);
            if (iconImage != null && state == 0) {

                this.mIHm.getDashIconsPicassoDownloader().
                        load(image).
                                noFade().
                                into(iconImage);
            }
        }
    }

    @Override
    public void changeIcons(int state) {
        if (!this.iconUnChanged(state)) {
            ImageView iconImage = (ImageView) this.findViewById(AppResources.IdRes.icon);
            if (iconImage != null) {
                // Loads the built-in dash icon for the index through the shared dash-icon Picasso
                // instance, without the fade-in animation.
                this.mIHm.getDashIconsPicassoDownloader().
                        load(IHMain.dashIcon(state, 0)).
                                noFade().into(iconImage);
            }
        }
    }

    @Override
    public void changeIconDefault() {
        // Default icon priority is a custom drawable image first, then a custom URL, then the
        // current icon set's player dash icon.
        if (this.customDefaultIconImage() != null) {
            changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        } else if (this.customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            changeIcons(this.mIHm.mCurIcons.DEV_PLAYER.dash);
        }
    }

    @Override
    public void enterEditMode(View.OnTouchListener listener) {
        // Turns off the tile's click, long click and seek bar, so taps in edit mode neither open
        // the dialog nor move the playback position. The parent then handles edit mode with the
        // given listener.
        View mainWidget = this.findViewById(AppResources.IdRes.dashwidgetplayer);
        SeekBar playerBar = (SeekBar) this.findViewById(AppResources.IdRes.playerbar);

        if (mainWidget != null) {
            mainWidget.setClickable(false);
            mainWidget.setLongClickable(false);
        }
        if (playerBar != null) {
            playerBar.setEnabled(false);
        }
        super.enterEditMode(listener);
    }
}
