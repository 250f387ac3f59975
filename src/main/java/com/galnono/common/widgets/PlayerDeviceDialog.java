/*
 * Remote-control dialog for a media player device: it shows position, volume, mute state, title
 * and thumbnail, and sends the user's seek, volume and button actions back to the device. onCreate
 * wires listeners on the inflated layout and, when a device is given, registers as its Observer
 * and fills the views once. Each notification is posted through DlgUpdateHandler so updateDialog
 * runs on the dialog's thread; updateDialog re-reads every value from the device and finds widgets
 * through the dialog itself, so it depends on super.onCreate having installed the content.
 * lastImage holds the last thumbnail address so the picture reloads only when it changes.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.BaseDialog;
import com.galnono.common.devices.DevPlayer;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class PlayerDeviceDialog extends BaseDialog implements DialogInterface.OnDismissListener, Observer
{
    private static final String TAG = "IH_PlayerDeviceDialog"; //$NON-NLS-1$
    /**
     * Only the thumbnail click and the end of onCreate test this for null.
     */
    private DevPlayer devPlayer = null;
    /**
     * Starts empty, so an empty thumbnail address on the first refresh leaves the image as the
     * layout has it, and a null address never replaces the current image.
     */
    private String lastImage = "";
    private DlgUpdateHandler mUpdateHandler;
    
    public PlayerDeviceDialog(IHDevActivity act, DevPlayer dev)
    {
        super(act);
        devPlayer = dev;
        // Bound to the constructing thread's Looper, like every no-argument Handler.
        mUpdateHandler = new DlgUpdateHandler(this);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setCancelable(true);
        setIcon(R.drawable.wid_cdplayer);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView view = (ScrollView) inflater.inflate(R.layout.dialog_player, null);
        // Set before super.onCreate so the dialog's own findViewById calls in updateDialog find
        // these widgets.
        setView(view);
        super.onCreate(savedInstanceState);

        // --- Update volume bar onChange ---
        SeekBar volBar = (SeekBar) view.findViewById(R.id.media_volumebar);
        // Volume runs 0 to 100, the same scale as the percent in the toast and the mute-icon
        // thresholds.
        volBar.setMax(100);
        volBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onStopTrackingTouch(SeekBar volBar)
            {
                // Sent only when the finger lifts, since onProgressChanged is empty, so one drag
                // produces one command; a release at 40 sends 40.0.
                devPlayer.setPlayerVolumeValueFromUI((double) volBar.getProgress());
                Toast.makeText(activity.getApplicationContext(), "Setting volume to " + volBar.getProgress() + "%", Toast.LENGTH_LONG).show(); //$NON-NLS-1$ //$NON-NLS-2$
            }
            public void onStartTrackingTouch(SeekBar volBar) {}
            public void onProgressChanged(SeekBar volBar, int arg1, boolean arg2) {}
        });       
        
        // --- Update progress bar onChange ---
        SeekBar progBar = (SeekBar) view.findViewById(R.id.media_seek);
        // This bar's maximum is set from the total time in updateDialog, so its progress is in the
        // same units as the current time and is sent back unchanged.
        progBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onStopTrackingTouch(SeekBar progBar)
            {
                devPlayer.setPlayerProgressValueFromUI((double) progBar.getProgress());
                Toast.makeText(activity.getApplicationContext(), "Set position to " + IHUtils.formatMediaTime((double) progBar.getProgress()), Toast.LENGTH_LONG).show(); //$NON-NLS-1$
            }
            public void onStartTrackingTouch(SeekBar volBar) {}
            public void onProgressChanged(SeekBar volBar, int arg1, boolean arg2) {}
        });
        
        // --- Previous button ---
        ImageView playerImage = (ImageView) view.findViewById(R.id.media_previous);
        playerImage.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            { 
                // Each button sends its action name as a plain string and confirms with a short
                // toast; no result from the device is checked.
                devPlayer.sendActionToBox("Previous");
                Toast.makeText(activity.getApplicationContext(), "Player action sent", Toast.LENGTH_SHORT).show();
            }
        });
        
        // --- Stop button ---
        playerImage = (ImageView) view.findViewById(R.id.media_stop);
        playerImage.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            { 
                devPlayer.sendActionToBox("Stop");
                Toast.makeText(activity.getApplicationContext(), "Player action sent", Toast.LENGTH_SHORT).show();
            }
        });
        
        // --- Pause button ---
        playerImage = (ImageView) view.findViewById(R.id.media_pause);
        playerImage.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            { 
                devPlayer.sendActionToBox("Pause");
                Toast.makeText(activity.getApplicationContext(), "Player action sent", Toast.LENGTH_SHORT).show();
            }
        });
        
        // --- Play button ---
        playerImage = (ImageView) view.findViewById(R.id.media_play);
        playerImage.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            { 
                devPlayer.sendActionToBox("Play");
                Toast.makeText(activity.getApplicationContext(), "Player action sent", Toast.LENGTH_SHORT).show();
            }
        });
        
        // --- Next button ---
        playerImage = (ImageView) view.findViewById(R.id.media_next);
        playerImage.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            { 
                devPlayer.sendActionToBox("Next");
                Toast.makeText(activity.getApplicationContext(), "Player action sent", Toast.LENGTH_SHORT).show();
            }
        });
        
        // --- Mute button ---
        playerImage = (ImageView) view.findViewById(R.id.media_mute);
        playerImage.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            { 
                devPlayer.sendActionToBox("Mute");
                Toast.makeText(activity.getApplicationContext(), "Player action sent", Toast.LENGTH_SHORT).show();
            }
        });
        
        // --- If a "launchapp_android" param names an installed package, clicking the thumbnail launches that app ---
        ImageView thumbImage = (ImageView) view.findViewById(R.id.media_thumb);
        thumbImage.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            { 
                if (devPlayer != null)
                {
                    String packageName = devPlayer.getParam("launchapp_android");
                    // Requires a non-empty package name that is installed, so a missing param or
                    // an uninstalled app makes the click do nothing.
                    if (packageName != null && packageName.length() > 0 && IHUtils.isPackageInstalled(activity, packageName))
                    {
                        activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage(packageName));
                    }
                }
            }
        });

        // Without a device the dialog shows only the empty layout: no title, no observer, no
        // dismiss listener and no first refresh.
        if (devPlayer != null)
        {
            setTitle(devPlayer.getName());
            devPlayer.addObserver(this);
            setOnDismissListener(this);
            updateDialog();
        }
    }
    
    protected void handleMessage(Message msg)
    {
        updateDialog();
    }
    
    private void updateDialog()
    {
        // --- Update cur position & total position ---
        TextView tvPosition = (TextView) findViewById(R.id.media_position);
        // Shows "current / total", each part formatted by IHUtils.formatMediaTime.
        String fullproglabel = String.format("%s / %s", IHUtils.formatMediaTime(devPlayer.getCurrentTimeValue()), IHUtils.formatMediaTime(devPlayer.getTotalTimeValue()));
        tvPosition.setText(fullproglabel);
        
        // --- Update progress bar ---
        SeekBar progBar = (SeekBar) findViewById(R.id.media_seek);
        // A null time value or a missing view throws here; the exception is logged and the bar
        // keeps its old state. The maximum is set before the progress so the progress is not
        // clamped to a stale maximum: with an old max of 100, a new total of 240 and a current
        // time of 150, setting progress first would leave it at 100.
        try
        {
            progBar.setMax(devPlayer.getTotalTimeValue().intValue());
            progBar.setProgress(devPlayer.getCurrentTimeValue().intValue());
        }
        catch (Exception e)
        {
            IHUtils.logWarningWithThrowable(TAG, "Could not read current seek position", e); //$NON-NLS-1$
        }
        
        // --- Update volume bar ---
        SeekBar volBar = (SeekBar) findViewById(R.id.media_volumebar);
        try
        {
            // The cast truncates, so 47.8 shows as 47.
            volBar.setProgress((int) devPlayer.getVolumeValue());
        }
        catch (Exception e)
        {
            IHUtils.logWarningWithThrowable(TAG, "Could not set current volume", e); //$NON-NLS-1$
        }
        
        // --- Update mute image ---
        ImageView muteImage = (ImageView) findViewById(R.id.media_mute);
        // Medium is the default; mute wins over any volume, then at most 10 is low and at least 90
        // is high, so 50 gives medium, 10 gives low and 95 gives high.
        int imageId = R.drawable.media_volume_medium;
        if (devPlayer.getMuted())
        {
            imageId = R.drawable.media_volume_mute;
        }
        else if (devPlayer.getVolumeValue() <= 10.0)
        {
            imageId = R.drawable.media_volume_low;
        }
        else if (devPlayer.getVolumeValue() >= 90.0)
        {
            imageId = R.drawable.media_volume_high;
        }
        muteImage.setImageResource(imageId);
        
        // --- Update media title ---
        TextView tvTitle = (TextView) findViewById(R.id.media_title);
        String itemTitle = devPlayer.getTitle();
        String itemArtist = devPlayer.getArtist();
        if (itemTitle == null || itemTitle.equals(""))
        {
            // A null or empty title falls back to the localised unknown string.
            itemTitle = activity.getString(R.string.unknown);
        }
        String featured = "";
        if (itemArtist != null && !itemArtist.equals(""))
        {
            // With an artist the label reads "artist / title"; without one, only the title.
            featured = itemArtist + " / ";
        }
        tvTitle.setText(featured + itemTitle);
        
        // --- Update media image ---
        String newImage = devPlayer.getThumbnail();
        // Reloads only when the address differs from the last one seen; a null address from the
        // device leaves the current image in place.
        if (lastImage != null && newImage != null && !lastImage.equals(newImage))
        {
            final ImageView iv = (ImageView) findViewById(R.id.media_thumb);
            // Recorded before the load starts, so notifications carrying the same address do not
            // restart a load still in flight.
            lastImage = newImage;
            IHUtils.logDebug(TAG, "Updating thumb image to " + newImage); //$NON-NLS-1$
            if (!newImage.equals(""))
            {
                // The spinner stays visible until Picasso reports success or failure.
                final ProgressBar pb = (ProgressBar) findViewById(R.id.progressbar);
                pb.setVisibility(View.VISIBLE);
                Picasso.with(this.getContext()).load(newImage).into(iv, new Callback()
                {
                    @Override
                    public void onSuccess()
                    {
                        pb.setVisibility(View.GONE);
                    }
                    
                    @Override
                    public void onError()
                    {
                        pb.setVisibility(View.GONE);
                        // A failed load shows the default player image, centred and fitted to the
                        // view.
                        Picasso.with(PlayerDeviceDialog.this.getContext()).load(R.drawable.wid2_player).centerInside().fit().into(iv);
                    }
                });
            }
            else
            {
                ((ProgressBar) findViewById(R.id.progressbar)).setVisibility(View.GONE);
                // An empty address means no thumbnail: the spinner is hidden and the default image
                // shown.
                Picasso.with(this.getContext()).load(R.drawable.wid2_player).into(iv);
            }
        }
    }
    
    @Override
    public void update(Observable arg0, Object arg1)
    {
        // Same pattern as the plant dialog: the empty message only triggers updateDialog on the
        // handler's thread.
        Message tmpMsg = new Message();
        mUpdateHandler.sendMessage(tmpMsg);         
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Reached only when a device was given, because the dismiss listener is registered in the
        // non-null branch of onCreate.
        devPlayer.deleteObserver(this);
    }
    
    private static class DlgUpdateHandler extends Handler
    {
        private final WeakReference<PlayerDeviceDialog> mDlg; 

        DlgUpdateHandler(PlayerDeviceDialog dlg)
        {
            mDlg = new WeakReference<PlayerDeviceDialog>(dlg);
        }

        @Override
        public void handleMessage(Message msg)
        {
            PlayerDeviceDialog dlg = mDlg.get();
            if (dlg != null)
            {
                dlg.handleMessage(msg);
            }
        }
    }
}
