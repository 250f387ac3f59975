/*
 * Shows a plant sensor device's current temperature, moisture and light readings plus six advice
 * lines in a dialog, and keeps them current while the dialog is open. onCreate inflates the
 * layout, binds the text views, fills them once through updateValues, and only then registers the
 * dialog as an Observer of the device. Notifications arrive on whatever thread notifies the
 * device, so update only posts an empty message to DlgUpdateHandler, which calls handleMessage and
 * updateValues on the thread that built the dialog. Dismissing the dialog unregisters the
 * observer.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.BaseDialog;
import com.galnono.common.devices.DevPlant;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class PlantDialog extends BaseDialog implements DialogInterface.OnDismissListener, Observer
{
    private static final String TAG = "IH_PlantDialog";  //$NON-NLS-1$
    /**
     * Set once in the constructor; every method here reads it without a null check.
     */
    private DevPlant device = null;
    
    private TextView tvCurTemp, tvCurMoist, tvCurLight;
    
    /**
     * Each advice view is paired in updateValues with one device getter and one warning/normal
     * icon pair; setAdvice keeps each view's original text colours in its tag.
     */
    private TextView tvAdviceCalibration, tvAdviceWater, tvAdviceMist, tvAdviceFertilizer, tvAdviceTemp, tvAdviceLight;
    /** Update handler for Dialog */
    private DlgUpdateHandler mUpdateHandler;
    
    public PlantDialog(IHDevActivity activity, DevPlant dev)
    {
        super(activity);
        device = dev;
        // The no-argument Handler constructor binds to the Looper of the current thread, so the
        // dialog must be built on the thread that may touch its views.
        mUpdateHandler = new DlgUpdateHandler(this);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setIcon(R.drawable.wid_plant);
        setCancelable(true);
        setTitle(device.getName());

        this.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getResources().getString(R.string.menu_close), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();                     
            }
        });

        setOnDismissListener(this);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView view = (ScrollView) inflater.inflate(R.layout.dialog_plant, null);
        // 10 dp becomes pixels for the current screen density, so at density 2.0 the left and
        // right margins are 20 px each; the int cast drops any fraction.
        int margin10 = (int)IHUtils.dpToPxByDensity(10.0f, getContext());
        setView(view, margin10, 0, margin10, 0);
        
        // The view is set before the base creation step runs; the lookups below use the inflated
        // view directly.
        super.onCreate(savedInstanceState);

        tvCurTemp = (TextView) view.findViewById(R.id.curTemp);
        tvCurMoist = (TextView) view.findViewById(R.id.curMoist);
        tvCurLight = (TextView) view.findViewById(R.id.curLight);
        tvAdviceWater = (TextView) view.findViewById(R.id.waterAdvice);
        tvAdviceMist = (TextView) view.findViewById(R.id.mistAdvice);
        tvAdviceFertilizer = (TextView) view.findViewById(R.id.fertilizerAdvice);
        tvAdviceTemp = (TextView) view.findViewById(R.id.tempAdvice);
        tvAdviceLight = (TextView) view.findViewById(R.id.lightAdvice);
        tvAdviceCalibration = (TextView) view.findViewById(R.id.calibrationAdvice);
        
        // Runs after all lookups, since it writes to every text view, and before addObserver, so
        // no notification can reach updateValues first.
        updateValues();

        // Paired with deleteObserver in onDismiss; until then the device holds a reference to this
        // dialog.
        device.addObserver(this);
    }
    
    private void updateValues()
    {
        // --- Update cur temperature ---
        if (device.getTempValue() != null)
        {
            double temp = device.getTempValue();
            // Uses the default locale, so 21.46 shows as "21.5" (or "21,5"); the unit is appended
            // without a space, unlike moisture and light.
            String displayTemp = String.format("%.1f", temp); //$NON-NLS-1$
            tvCurTemp.setText(displayTemp + device.getUnit(1).getValue());
        }
        else
        {
            tvCurTemp.setText("N/A");
        }
        
        // --- Update cur moisture ---
        if (device.getHygroValue() != null)
        {
            // intValue truncates rather than rounds, so a reading of 45.9 shows as "45".
            int humidity = device.getHygroValue().intValue(); 
            tvCurMoist.setText(String.valueOf(humidity) + " " + device.getUnit(4).getValue());
        }
        else
        {
            tvCurMoist.setText("N/A");
        }
        
        // --- Update cur luminosity ---
        if (device.getLminosityValue() != null)
        {
            double lum = device.getLminosityValue();
            tvCurLight.setText(String.format("%.1f", lum) + " " + device.getUnit(13).getValue()); //$NON-NLS-1$ 
        }
        else
        {
            tvCurLight.setText("N/A");
        }
        
        // Each advice line is refreshed the same way; an advice the device returns as null keeps
        // whatever the view showed before.
        setAdvice(device.getCalibrateAdvice(), tvAdviceCalibration, R.drawable.ic_refresh_warning, R.drawable.ic_refresh);
        setAdvice(device.getWaterAdvice(), tvAdviceWater, R.drawable.ic_hum_warning, R.drawable.ic_hum);
        setAdvice(device.getFertilizerAdvice(), tvAdviceFertilizer, R.drawable.ic_fertilizer_warning, R.drawable.ic_fertilizer);
        setAdvice(device.getMistAdvice(), tvAdviceMist, R.drawable.ic_spray_warning, R.drawable.ic_spray);
        setAdvice(device.getTempAdvice(), tvAdviceTemp, R.drawable.ic_temp_warning, R.drawable.ic_temp);
        setAdvice(device.getLuminosityAdvice(), tvAdviceLight, R.drawable.ic_lum_warning, R.drawable.ic_lum);
    }
    
    protected void handleMessage(Message msg)
    {
        // Logged at warning level on every device notification.
        IHUtils.logWarning(TAG, "Device Triggered Updating values");

        updateValues();
    }

    @Override
    public void update(Observable observable, Object data)
    {
        // The message carries nothing; only its arrival matters, as handleMessage ignores it and
        // re-reads everything from the device.
        Message tmpMsg = new Message();
        mUpdateHandler.sendMessage(tmpMsg); 
    }

    @Override
    public void onDismiss(DialogInterface arg0)
    {
        device.deleteObserver(this);
    }
    
    /**
     * Null advice leaves the view as it was. Pending advice shows orange text with the warning
     * icon; other advice gets back the view's original text colour.
     */
    private void setAdvice(DevPlant.PlantAdvice adv, TextView tv, int warningIcon, int normalIcon)
    {
        if (adv != null)
        {
            if (adv.isPending())
            {
                tv.setCompoundDrawablesWithIntrinsicBounds(warningIcon, 0, 0, 0);
                // The original colours are saved only on the first pending advice, so a second
                // pending call cannot overwrite them with orange: pending, pending, then done
                // restores the colours captured at the first call.
                if (tv.getTag() == null)
                {
                    tv.setTag(tv.getTextColors());
                }
                tv.setTextColor(activity.getResources().getColor(R.color.orange));
            }
            else
            {
                tv.setCompoundDrawablesWithIntrinsicBounds(normalIcon, 0, 0, 0);
                // A view that was never pending has no tag, so its colour is left untouched.
                if (tv.getTag() instanceof ColorStateList)
                {
                    tv.setTextColor((ColorStateList) tv.getTag());
                }
            }
            // The text is replaced in both branches.
            tv.setText(adv.getAdvice());        
        }
    }
    
    private static class DlgUpdateHandler extends Handler
    {
        /**
         * Held weakly so queued messages do not keep a closed dialog in memory.
         */
        private final WeakReference<PlantDialog> mDlg; 

        DlgUpdateHandler(PlantDialog dlg)
        {
            mDlg = new WeakReference<PlantDialog>(dlg);
        }

        @Override
        public void handleMessage(Message msg)
        {
            PlantDialog dlg = mDlg.get();
            // If the dialog has been collected, the message is dropped.
            if (dlg != null)
            {
                dlg.handleMessage(msg);
            }
        }
    }
}
