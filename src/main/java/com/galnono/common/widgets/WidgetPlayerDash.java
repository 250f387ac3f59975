/*
 * Dashboard controls for a player device. setDevice caches the bound device as a DevPlayer.
 * Outside demo mode, setupWidget wires the volume bar and the next, play/pause, previous and mute
 * buttons to send commands to it, and updateWidget copies the device's volume, mute and play state
 * back into those views. A long press on any button is forwarded to the widget's own long click.
 * changeIcons draws the dash icon through the dashboard Picasso downloader and skips unchanged
 * icons, and enterEditMode disables every control before the base edit mode starts.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevPlayer;
import com.galnono.common.devices.IHDevice;

public class WidgetPlayerDash extends IHDashDeviceWidget implements ICustomizableIcon {

    private final static String TAG = "IH_WidgetPlayerDash";
    public static int WIDGET_LAYOUTRESOURCE = AppResources.LayoutRes.widget_player_dash;
    public static int WIDGET_DESCRIPTION = AppResources.StringRes.widget_player_dash_desc;
    /**
     * The bound device as a DevPlayer, assigned in setDevice; it stays null until then, which
     * updateWidget checks.
     */
    private DevPlayer devVirt;

    public WidgetPlayerDash(Context context) {
        this(context, null);
    }

    public WidgetPlayerDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setDevice(IHDevice device) {
        super.setDevice(device);
        // The bound device must be a DevPlayer, otherwise this cast throws.
        devVirt = (DevPlayer) mDevice;
    }

    @Override
    public void setupWidget() {
        // Base setup runs first; the controls are wired only when not in demo mode, so in demo
        // mode they send nothing.
        super.setupWidget();

        if (!isDemoMode()) {
            SeekBar volumeBar = (SeekBar) findViewById(AppResources.IdRes.playervolume);
            // Volume is sent only when the user releases the thumb, so a drag produces one command
            // rather than one per step; progress changes during the drag are ignored.
            if (volumeBar != null) volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {

                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Progress is sent as a double and toasted as a percentage, so 40 gives Volume
                    // : 40%.
                    devVirt.setPlayerVolumeValueFromUI((double) seekBar.getProgress());
                    Toast.makeText(activity.getApplicationContext(),
                            "Volume : " + seekBar.getProgress() + "%",
                            Toast.LENGTH_SHORT).show();
                }
            });

            ImageButton nextBtn = (ImageButton) findViewById(AppResources.IdRes.nextBtnPlayer);
            // Play, previous and mute are wired inside this block too, so they get listeners only
            // when the next button exists in the layout.
            if (nextBtn != null) {
                nextBtn.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // Sends the literal command Next; the toast shows the localized label from
                        // the string resource.
                        devVirt.sendActionToBox("Next");
                        Toast.makeText(activity.getApplicationContext(),
                                AppResources.StringRes.button_next,
                                Toast.LENGTH_SHORT).show();
                    }
                });
                nextBtn.setOnLongClickListener(new OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        // Delegates to the widget's own long click, so a long press on a control
                        // acts like a long press on the widget.
                        return performLongClick();
                    }
                });

                ImageButton playBtn = (ImageButton) findViewById(AppResources.IdRes.playBtnPlayer);
                playBtn.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // The command depends on the current state: getStatusPlayer true sends
                        // Pause, false sends Play, and the same word is toasted.
                        String toast = (devVirt.getStatusPlayer() ? "Pause" : "Play");
                        devVirt.sendActionToBox(toast);
                        Toast.makeText(activity.getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
                    }
                });
                playBtn.setOnLongClickListener(new OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        return performLongClick();
                    }
                });

                ImageButton previousBtn = (ImageButton) findViewById(AppResources.IdRes.previousBtnPlayer);
                previousBtn.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        devVirt.sendActionToBox("Previous");
                        Toast.makeText(activity.getApplicationContext(),
                                AppResources.StringRes.button_previous,
                                Toast.LENGTH_SHORT).show();
                    }
                });
                previousBtn.setOnLongClickListener(new OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        return performLongClick();
                    }
                });

                ImageButton muteBtn = (ImageButton) findViewById(AppResources.IdRes.playerbtnmute);
                muteBtn.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // Sends the literal command Mute; the displayed mute state is refreshed
                        // only when updateWidget next runs.
                        devVirt.sendActionToBox("Mute");
                        Toast.makeText(activity.getApplicationContext(),
                                AppResources.StringRes.button_mute,
                                Toast.LENGTH_SHORT).show();
                    }
                });
                muteBtn.setOnLongClickListener(new OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        return performLongClick();
                    }
                });
            }
        }
    }

    @Override
    public void updateWidget() {
        // Nothing is drawn until setDevice has run, but updateUIElements below still runs.
        if (devVirt != null) {

            final SeekBar vol = (SeekBar) findViewById(AppResources.IdRes.playervolume);
            // The int cast drops any fraction of the volume before it is set on the seek bar.
            vol.setProgress((int) devVirt.getVolumeValue());

            final ImageButton muteBtn = (ImageButton) findViewById(AppResources.IdRes.playerbtnmute);

            // Mute takes priority over the level. Otherwise a volume of 10 or less shows low, 90
            // or more shows high, and anything between shows medium; so 10 is low, 50 medium and
            // 90 high.
            if (devVirt.getMuted()) {
                muteBtn.setImageResource(AppResources.DrawableRes.media_volume_mute);
            } else if (devVirt.getVolumeValue() <= 10) {
                muteBtn.setImageResource(AppResources.DrawableRes.media_volume_low);
            } else if (devVirt.getVolumeValue() >= 90) {
                muteBtn.setImageResource(AppResources.DrawableRes.media_volume_high);
            } else {
                muteBtn.setImageResource(AppResources.DrawableRes.media_volume_medium);
            }

            ImageButton playBtn = (ImageButton) findViewById(AppResources.IdRes.playBtnPlayer);
            // Shows pause while playing and play while stopped, matching the command the play
            // button sends next.
            playBtn.setImageResource(devVirt.getStatusPlayer() ? AppResources.DrawableRes.media_pause : AppResources.DrawableRes.media_play);
        }

        updateUIElements();
    }

    @Override
    public void changeIcons(Uri iconurl, int type) {
        // Prevent repeated calls with same icon
        if (iconUnChanged(iconurl, type)) {
            return;
        }
        final ImageView dashIcon = (ImageView) findViewById(AppResources.IdRes.icon);

        // Only type 0 is drawn, and noFade swaps the image without Picasso's fade-in.
        if (dashIcon != null && type == 0) {

            mIHm.getDashIconsPicassoDownloader()
                    .load(iconurl)
                    .noFade()
                    .into(dashIcon);

        }
    }

    @Override
    public void changeIcons(int iconid) {
        // Prevent repeated calls with same icon
        if (iconUnChanged(iconid)) {
            return;
        }
        final ImageView dashIcon = (ImageView) findViewById(AppResources.IdRes.icon);
        if (dashIcon != null) {
            // The icon id is mapped through IHMain.dashIcon with second argument 0 before it is
            // loaded.
            mIHm.getDashIconsPicassoDownloader()
                    .load(IHMain.dashIcon(iconid, 0))
                    .noFade()
                    .into(dashIcon);
        }
    }

    @Override
    public void changeIconDefault() {
        // The first source that is set wins: a custom drawable as a Uri, then a custom URL, and
        // otherwise the player dash icon index.
        if (customDefaultIconImage() != null)
            changeIcons(IHUtils.getDrawableUri(getContext(), customDefaultIconImage()), 0);
        else if (customDefaultIconUrl() != null)
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        else
            changeIcons(mIHm.mCurIcons.DEV_PLAYER.dash);
    }

    @Override
    public void enterEditMode(OnTouchListener parentTouchListener) {
        ImageButton nextBtn = (ImageButton) findViewById(AppResources.IdRes.nextBtnPlayer);
        ImageButton playBtn = (ImageButton) findViewById(AppResources.IdRes.playBtnPlayer);
        ImageButton previousBtn = (ImageButton) findViewById(AppResources.IdRes.previousBtnPlayer);
        ImageButton muteBtn = (ImageButton) findViewById(AppResources.IdRes.playerbtnmute);
        SeekBar volumeBar = (SeekBar) findViewById(AppResources.IdRes.playervolume);

        // Each control is disabled for both click and long click, so touches while editing send no
        // commands.
        if (nextBtn != null) {
            nextBtn.setClickable(false);
            nextBtn.setLongClickable(false);
        }
        if (playBtn != null) {
            playBtn.setClickable(false);
            playBtn.setLongClickable(false);
        }
        if (previousBtn != null) {
            previousBtn.setClickable(false);
            previousBtn.setLongClickable(false);
        }
        if (muteBtn != null) {
            muteBtn.setClickable(false);
            muteBtn.setLongClickable(false);
        }
        if (volumeBar != null) {
            volumeBar.setEnabled(false);
        }
        // Base edit mode runs only after every control has been disabled.
        super.enterEditMode(parentTouchListener);
    }
}
